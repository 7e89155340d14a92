/*
 * Builds a composable lambda that shows a white expand-less arrow while keywords are shown and an
 * expand-more arrow otherwise.
 */
package com.bravotix.keypad

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * The state is read inside the lambda, so each composition shows the current value rather than the
 * value at creation.
 */
internal fun KeywordsToggleIcon(
    showKeywordsDelegate: MutableState<Boolean>
): @Composable () -> Unit = {
        Icon(
            imageVector = if (showKeywordsDelegate.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = "toggle",
            tint = Color.White
        )
}
