package com.bravotix.keypad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val ROW_BUTTON_HEIGHT = 36.dp

// Lays out one row of keypad buttons that share the width equally.
@Composable
fun KeypadRow(buttons: List<String>, onAction: (String) -> Unit, onClickSound: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        buttons.forEach { btn ->
            KeypadButton(
                label = btn,
                modifier = Modifier.weight(1f).height(ROW_BUTTON_HEIGHT),
                onAction = onAction,
                shape = CircleShape,
                onClickSound = onClickSound
            )
        }
    }
}
