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

/** TopAppBar 的兩顆 IconButton。 */
internal fun KeypadScreenKeypadScreenClosure6x2(
    displayEntries: SnapshotStateList<UiEntry>,
    totalAmountDelegate: MutableState<Int>,
    onClose: () -> Unit,
): @Composable RowScope.() -> Unit = {
        val clearAll = remember(displayEntries, totalAmountDelegate) {
            KeypadScreenKeypadScreenClosure6x2x1x1(displayEntries, totalAmountDelegate)
        }
        androidx.compose.material3.IconButton(
            onClick = clearAll,
            content = { Icon(Icons.Filled.Delete, contentDescription = null) },
        )
        // 關閉鍵盤
        androidx.compose.material3.IconButton(
            onClick = onClose,
            content = { Icon(Icons.Filled.Close, contentDescription = null) },
        )
}
