package com.bravotix

/* ================= DAY MODEL ================= */

data class MyAccountDay(
    val dayName: String,
    val date: String,
    val sessions: List<MyAccountSession>
)
