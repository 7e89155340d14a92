package com.bravotix

/* ================= SESSION MODEL ================= */

data class MyAccountSession(
    val sessionId: String,
    val sessionName: String,
    val sales: Int,
    val commission: Int
)
