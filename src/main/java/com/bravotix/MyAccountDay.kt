package com.bravotix

/* ================= DAY MODEL ================= */

data class MyAccountDay(
    val day: String,
    val date: String,
    val sessions: List<MyAccountSession>
)
