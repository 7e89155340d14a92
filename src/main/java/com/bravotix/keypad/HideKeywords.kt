/*
 * A no-argument callback that sets the shared showKeywords state to false.
 */
package com.bravotix.keypad

import androidx.compose.runtime.MutableState

internal class HideKeywords(
    private val showKeywords: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKeywords.value = false
    }
}
