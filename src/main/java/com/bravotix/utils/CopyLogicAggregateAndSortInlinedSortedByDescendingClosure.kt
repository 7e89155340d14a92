package com.bravotix.utils

class CopyLogicAggregateAndSortInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ParsedItem).amount, (a as ParsedItem).amount)
}
