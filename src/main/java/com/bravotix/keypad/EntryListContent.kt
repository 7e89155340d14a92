/*
 * Fills a lazy list with one item per display entry. Each item's key and row are built from the
 * shared entry list, and each row also gets the total state.
 */
package com.bravotix.keypad

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class EntryListContent(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmountDelegate: MutableState<Int>
) : (LazyListScope) -> Unit {

    /**
     * The item count is the list size at the moment this runs, and the key and row lookups read
     * the same list by index.
     */
    override fun invoke(lazyColumnScope: LazyListScope) {
        // Indexed items of the display entries, keyed per entry
        lazyColumnScope.items(
            displayEntries.size,
            IndexedItemKey(
                EntryIdKey,
                displayEntries
            ),
            IndexedItemContentType,
            EntryRow(
                displayEntries,
                totalAmountDelegate,
                displayEntries
            )
        )
    }
}
