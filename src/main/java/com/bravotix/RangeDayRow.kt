package com.bravotix

/* ================= BACKEND MODELS ================= */

data class RangeDayRow(
    val day: String,
    val date: String,
    val sessions: List<RangeSession>,
    val dayProfit: Int
)
