package com.bravotix.keypad

import androidx.compose.runtime.MutableState

internal class KeypadScreenKeypadScreenClosure3x1x1x1(
    private val showClosedDialogDelegate: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showClosedDialogDelegate.value = false
    }
}
