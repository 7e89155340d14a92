package com.bravotix.keypad

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a single keypad key as a surface holding centred text, handling click and
// long-press, and plays a sound effect on click before running the callbacks.
@Composable
fun RowScope.KeypadButton(
    text: String,
    modifier: Modifier = Modifier,
    onAction: (String) -> Unit,
    onLongAction: (() -> Unit)? = null,
    containerColor: Color = Color(0xFF283593),
    contentColor: Color = Color.White,
    shape: Shape = RoundedCornerShape(8.dp),
    onClickSound: (() -> Unit)? = null
) {
    val view = LocalView.current
    Surface(
        modifier = modifier.combinedClickable(
            onClick = {
                // Try to play a simple click sound effect
                try {
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK)
                } catch (_: Throwable) { /* ignore */ }
                onClickSound?.invoke()
                onAction(text)
            },
            onLongClick = onLongAction ?: null
        ),
        shape = shape,
        color = containerColor,
        contentColor = contentColor
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text = text, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
        }
    }
}
