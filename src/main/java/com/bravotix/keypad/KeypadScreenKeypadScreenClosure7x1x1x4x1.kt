package com.bravotix.keypad

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class KeypadScreenKeypadScreenClosure7x1x1x4x1(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmountDelegate: MutableState<Int>
) : (LazyListScope) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyColumnScope: LazyListScope) {
        // Indexed items of the display entries, keyed per entry
        lazyColumnScope.items(
            displayEntries.size,
            KeypadScreenKeypadScreenInvokeInlinedItemsIndexedDefaultClosure7x1x1x4x1x1(
                KeypadScreenKeypadScreenClosure7x1x1x4x1x1,
                displayEntries
            ),
            KeypadScreenKeypadScreenInvokeInlinedItemsIndexedDefaultClosure7x1x1x4x1x2(displayEntries),
            composableLambdaInstance(
                -1091073711,
                true,
                KeypadScreenKeypadScreenInvokeInlinedItemsIndexedDefaultClosure7x1x1x4x1x3(
                    displayEntries,
                    totalAmountDelegate,
                    displayEntries
                )
            ) as @Composable LazyItemScope.(Int) -> Unit
        )
    }
}
