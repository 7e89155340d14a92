package com.bravotix

import com.bravotix.utils.ParsedItem

import kotlin.comparisons.compareValues

class ParsedItemNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ParsedItem).number, (b as ParsedItem).number)
}
