/*
 * When invoked, each pending non-closed (label, amount) pair becomes a UiEntry in displayEntries
 * and its amount is added to the running total. Then the closed-numbers dialog is hidden.
 */
package com.bravotix.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Continue: keep the numbers that are not closed. */
internal class AddOpenNumbers(
    private val nonClosedDialogItemsDelegate: MutableState<List<Pair<String, Int>>>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmountDelegate: MutableState<Int>,
    private val showClosedDialogDelegate: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        for ((numLabel, amount) in nonClosedDialogItemsDelegate.value) {
            // The id, which EntryIdKey uses as the list key, mixes the label hash, the current
            // nanoTime and the amount.
            displayEntries.add(UiEntry(numLabel, amount, numLabel.hashCode().toLong() xor System.nanoTime() xor amount.toLong()))
            totalAmountDelegate.value += amount
        }
        showClosedDialogDelegate.value = false
    }
}
