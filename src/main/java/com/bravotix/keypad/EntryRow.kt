/*
 * Builds the content lambda that a lazy list calls for each position, drawing items[index] as a
 * full-width row showing its position, number label and amount. A long press first subtracts the
 * row's amount from the shared total and then removes the first equal entry from displayEntries,
 * so both states change together. A plain tap does nothing, and index must lie within items.
 */
package com.bravotix.keypad

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** One row of the list: index, number and amount. */
@OptIn(ExperimentalFoundationApi::class)
fun EntryRow(
    items: List<UiEntry>,
    totalAmountDelegate: MutableState<Int>,
    displayEntries: SnapshotStateList<UiEntry>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val row = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .combinedClickable(
                    // Long press deletes: lowers the total and removes the row
                    onLongClick = {
                        totalAmountDelegate.value -= row.amount
                        displayEntries.remove(row)
                    },
                    onClick = {},
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows a 1-based position, so index 0 reads 1. The weights 0.6, 1.4 and 1 sum to 3,
            // which gives this column a fifth of the width.
            Text(
                text = (index + 1).toString(),
                modifier = Modifier.weight(0.6f),
            )
            // Gets 1.4/3 of the width, about 47%, and is centred.
            Text(
                text = row.numLabel,
                modifier = Modifier.weight(1.4f),
                textAlign = TextAlign.Center,
            )
            // The amount is right-aligned in the remaining third.
            Text(
                text = row.amount.toString(),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
            )
        }
}
