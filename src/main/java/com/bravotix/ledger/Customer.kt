package com.bravotix.ledger

/** Customer data */
data class Customer(
    val id: String,
    val name: String,
    val commission: Float
)
