/*
 * Immutable value record holding a text label, an integer amount and a Long id; equality compares
 * all three.
 */
package com.bravotix.keypad

data class UiEntry(
    val numLabel: String,
    val amount: Int,
    val id: Long
)
