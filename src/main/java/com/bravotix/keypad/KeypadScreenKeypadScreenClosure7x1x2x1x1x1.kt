package com.bravotix.keypad

import androidx.compose.runtime.MutableState

internal class KeypadScreenKeypadScreenClosure7x1x2x1x1x1(
    private val showKeywordsDelegate: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showKeywordsDelegate.value = !showKeywordsDelegate.value
    }
}
