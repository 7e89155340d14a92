/*
 * Turns the displayed entries into (label, amount) pairs and passes them, with the current total,
 * to onCommitSubmission; with no entries the callback is not called.
 */
package com.bravotix.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SubmitEntries(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val onCommitSubmission: (List<Pair<String, Int>>, Int) -> Unit,
    private val totalAmountDelegate: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        if (displayEntries.isNotEmpty()) {
            onCommitSubmission(displayEntries.map { it.numLabel to it.amount }, totalAmountDelegate.value)
        }
    }
}
