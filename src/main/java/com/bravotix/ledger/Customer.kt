package com.bravotix.ledger

/** بيانات العميل */
data class Customer(
    val id: String,
    val name: String,
    val commission: Float
)
