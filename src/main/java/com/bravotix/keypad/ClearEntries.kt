/*
 * Empties the shared entry list and sets the total to zero, so the list and the separately kept
 * sum stay in step.
 */
package com.bravotix.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Clears all entries and the total. */
internal class ClearEntries(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmountDelegate: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        displayEntries.clear()
        // The total is stored apart from the list and never recomputed from it, so it must be
        // zeroed here as well.
        totalAmountDelegate.value = 0
    }
}
