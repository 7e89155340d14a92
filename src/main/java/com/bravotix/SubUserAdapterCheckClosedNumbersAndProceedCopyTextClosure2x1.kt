package com.bravotix

import com.bravotix.utils.ParsedItem

internal object SubUserAdapterCheckClosedNumbersAndProceedCopyTextClosure2x1 : (ParsedItem) -> CharSequence {
    override fun invoke(item: ParsedItem): CharSequence = "${item.number} = ${item.amount}"
}
