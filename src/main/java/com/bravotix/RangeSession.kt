/*
 * Immutable record of one session with an integer profit or loss and a text winning number.
 */
package com.bravotix

/**
 * Equality, hashing and copy cover all four fields.
 */
data class RangeSession(
    val sessionId: Int,
    val sessionName: String,
    val profitLoss: Int,
    val winningNumber: String
)
