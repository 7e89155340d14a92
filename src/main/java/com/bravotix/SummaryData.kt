/*
 * Holds the figures of a sales summary as one immutable value.
 */
package com.bravotix

/**
 * Every numeric field defaults to zero, so a no-argument SummaryData() gives a blank summary;
 * amounts are whole Int values.
 */
data class SummaryData(
    val totalSales: Int = 0,
    val commission: Int = 0,
    val netAfterCommission: Int = 0,
    val winningPayout: Int = 0,
    val winningAmount: Int = 0,
    val winningRatio: Int = 0,
    val netProfitLoss: Int = 0,
    val breakTotal: Int = 0,
    val breakCommission: Int = 0,
    val breakNet: Int = 0,
    val breakPayout: Int = 0,
    val breakProfitLoss: Int = 0,
    val finalNet: Int = 0,
    val winningNumber: String = "",
    val voucherCount: Int = 0
)
