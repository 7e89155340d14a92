/*
 * Holds an animated scroll to the final entry as a suspend function value; the CoroutineScope
 * argument is unused.
 */
package com.bravotix.keypad

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/** Scrolls to the last entry. */
internal class ScrollToLastEntry(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Skipped when the list is empty. With 5 entries it scrolls to index 4.
        if (displayEntries.isNotEmpty()) {
            listState.animateScrollToItem(displayEntries.size - 1)
        }
    }
}
