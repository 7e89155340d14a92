/*
 * Orders ParsedItem values by amount, largest first, by passing b before a.
 */
package com.bravotix.utils

class ByAmountDescending : Comparator<ParsedItem> {
    override fun compare(a: ParsedItem, b: ParsedItem): Int =
        compareValues(b.amount, a.amount)
}
