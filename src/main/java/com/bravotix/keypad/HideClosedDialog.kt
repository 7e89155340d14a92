/*
 * Clears the show flag of the closed-numbers dialog, hiding it when invoked.
 */
package com.bravotix.keypad

import androidx.compose.runtime.MutableState

internal class HideClosedDialog(
    private val showClosedDialogDelegate: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showClosedDialogDelegate.value = false
    }
}
