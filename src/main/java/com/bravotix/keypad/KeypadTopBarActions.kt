/*
 * Builds the action-slot content for a top app bar. It shows a delete button, whose handler is
 * built from the shared entry list and total, and a close button that forwards to onClose. Neither
 * icon has a content description.
 */
package com.bravotix.keypad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

/** The two icon buttons of the TopAppBar. */
internal fun KeypadTopBarActions(
    displayEntries: SnapshotStateList<UiEntry>,
    totalAmountDelegate: MutableState<Int>,
    onClose: () -> Unit,
): @Composable RowScope.() -> Unit = {
        val clearAll = remember(displayEntries, totalAmountDelegate) {
            // The list and total are the remember keys, so the same handler instance is reused
            // across recompositions until either state object is replaced.
            ClearEntries(displayEntries, totalAmountDelegate)
        }
        androidx.compose.material3.IconButton(
            onClick = clearAll,
            content = { Icon(Icons.Filled.Delete, contentDescription = null) },
        )
        // Close the keypad
        androidx.compose.material3.IconButton(
            onClick = onClose,
            content = { Icon(Icons.Filled.Close, contentDescription = null) },
        )
}
