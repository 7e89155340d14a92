package com.bravotix.keypad

import androidx.compose.runtime.MutableState

internal class KeypadScreenKeypadScreenClosure7x1x5x1(
    private val showKeywords: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKeywords.value = !showKeywords.value
    }
}
