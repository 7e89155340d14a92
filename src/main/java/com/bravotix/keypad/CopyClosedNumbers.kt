/*
 * Joins the closed pairs one per line, so (12, 500) and (34, 200) give "12 = 500" and "34 = 200"
 * on two lines. With no clipboard callback nothing is copied, but the dialog still closes.
 */
package com.bravotix.keypad

import androidx.compose.runtime.MutableState

/** Copy: the closed numbers as "number = amount" lines. */
internal class CopyClosedNumbers(
    private val copyToClipboard: ((String) -> Unit)?,
    private val closedDialogItemsDelegate: MutableState<List<Pair<String, Int>>>,
    private val showClosedDialogDelegate: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        copyToClipboard?.invoke(closedDialogItemsDelegate.value.joinToString("\n") { "${it.first} = ${it.second}" })
        showClosedDialogDelegate.value = false
    }
}
