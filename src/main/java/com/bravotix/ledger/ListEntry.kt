package com.bravotix.ledger

// ---------------------------
// الكلاسات المساعدة
// ---------------------------
data class ListEntry(
    val customerId: String,
    val customerName: String,
    val date: String,
    val time: String,
    val totalAmount: Int,
    val items: List<Pair<String, Int>>,
)
