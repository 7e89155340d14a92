package com.bravotix.utils

class ByAmountDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ParsedItem).amount, (a as ParsedItem).amount)
}
