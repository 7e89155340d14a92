package com.bravotix.keypad

import androidx.compose.runtime.MutableState

internal class KeypadScreenKeypadScreenClosure7x1x9x1(
    private val activeField: MutableState<ActiveField>,
) : (ActiveField) -> Unit {
    override fun invoke(it: ActiveField) { activeField.value = it }
}
