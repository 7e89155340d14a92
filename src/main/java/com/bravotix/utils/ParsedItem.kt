/*
 * Holds a number, its amount and its source text, serializable as one unit.
 */
package com.bravotix.utils

import java.io.Serializable

data class ParsedItem(
    val number: String,
    val amount: Int,
    val originalText: String
) : Serializable
