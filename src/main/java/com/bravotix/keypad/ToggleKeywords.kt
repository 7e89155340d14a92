/*
 * A no-argument callback that flips the shared showKeywords flag, so two calls restore it.
 */
package com.bravotix.keypad

import androidx.compose.runtime.MutableState

internal class ToggleKeywords(
    private val showKeywords: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKeywords.value = !showKeywords.value
    }
}
