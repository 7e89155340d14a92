/*
 * Bundles a list of RangeDayRow entries with an integer total profit and the range's start and end
 * strings.
 */
package com.bravotix

data class RangeSummaryResponse(
    val rows: List<RangeDayRow>,
    val totalProfit: Int,
    val rangeStart: String,
    val rangeEnd: String
)
