/*
 * Formats a parsed item as a "number = amount" text line.
 */
package com.bravotix

import com.bravotix.utils.ParsedItem

internal object ClosedItemLineFormatter : (ParsedItem) -> CharSequence {
    override fun invoke(item: ParsedItem): CharSequence = "${item.number} = ${item.amount}"
}
