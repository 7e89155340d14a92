package com.bravotix.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Clears all entries and the total. */
internal class KeypadScreenKeypadScreenClosure6x2x1x1(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmountDelegate: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        displayEntries.clear()
        totalAmountDelegate.value = 0
    }
}
