/*
 * Pairs an integer id with a number kept as text, with value-based equality and copying.
 */
package com.bravotix

data class FrontNumber(
    val id: Int,
    val number: String
)
