/*
 * Comparator that sorts ParsedItem values in ascending order of their number, through
 * compareValues.
 */
package com.bravotix

import com.bravotix.utils.ParsedItem

import kotlin.comparisons.compareValues

class ByNumber : Comparator<ParsedItem> {
    override fun compare(a: ParsedItem, b: ParsedItem): Int = compareValues(a.number, b.number)
}
