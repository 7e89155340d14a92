package com.bravotix.keypad

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class KeypadScreenKeypadScreenClosure7x1x1x4x1(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmountDelegate: MutableState<Int>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumnScope: LazyListScope) {
        // Indexed items of the display entries, keyed per entry
        lazyColumnScope.items(
            displayEntries.size,
            KeypadScreenKeypadScreenInvokeInlinedItemsIndexedDefaultClosure7x1x1x4x1x1(
                KeypadScreenKeypadScreenClosure7x1x1x4x1x1,
                displayEntries
            ),
            KeypadScreenKeypadScreenInvokeInlinedItemsIndexedDefaultClosure7x1x1x4x1x2(displayEntries),
            KeypadScreenKeypadScreenInvokeInlinedItemsIndexedDefaultClosure7x1x1x4x1x3(
                displayEntries,
                totalAmountDelegate,
                displayEntries
            )
        )
    }
}
