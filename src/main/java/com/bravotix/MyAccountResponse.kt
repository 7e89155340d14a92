package com.bravotix

/* ================= RESPONSE MODEL ================= */

data class MyAccountResponse(
    val rows: List<MyAccountDay>,
    val totalSales: Int,
    val totalCommission: Int
)
