package com.bravotix.keypad

import androidx.compose.runtime.MutableState

/**
 * A callback that makes the given ActiveField current by writing it into shared state.
 */
internal class SelectField(
    private val activeField: MutableState<ActiveField>,
) : (ActiveField) -> Unit {
    override fun invoke(it: ActiveField) { activeField.value = it }
}
