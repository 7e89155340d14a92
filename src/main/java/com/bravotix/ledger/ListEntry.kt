package com.bravotix.ledger

// ---------------------------
// Helper classes
// ---------------------------
data class ListEntry(
    val customerId: String,
    val customerName: String,
    val date: String,
    val time: String,
    val totalAmount: Int,
    val items: List<Pair<String, Int>>,
)
