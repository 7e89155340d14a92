/*
 * Enumerates exactly two choices, Number and Amount, carrying no data or behavior.
 */
package com.bravotix.keypad

enum class ActiveField { Number, Amount }
