/*
 * Immutable commission record with an id, a name, and integer rate and multiplier that both
 * default to zero.
 */
package com.bravotix

data class Commission(
    val commissionId: String,
    val name: String,
    val commissionRate: Int = 0,
    val multiplier: Int = 0
)
