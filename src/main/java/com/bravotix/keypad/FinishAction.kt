/*
 * Wraps closing the given keypad activity as a no-argument callable function.
 */
package com.bravotix.keypad

class FinishAction(private val activity: KeypadActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
