/*
 * Holds a number string together with an integer id as a value.
 */
package com.bravotix

data class ClosedNumber(val id: Int, val number: String)
