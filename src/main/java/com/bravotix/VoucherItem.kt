/*
 * Immutable value record whose equality and hashCode compare all four properties.
 */
package com.bravotix

data class VoucherItem(
    val id: Int,
    val voucherId: Int,
    val number: String,
    val amount: Int
)
