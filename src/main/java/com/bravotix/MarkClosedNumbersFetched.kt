/*
 * Callback that clears a shared fetching flag and logs the sizes of the closed and front number
 * lists it was built with.
 */
package com.bravotix

import android.util.Log

import java.util.concurrent.atomic.AtomicReference

internal class MarkClosedNumbersFetched(
    private val isFetching: AtomicReference<Boolean?>,
    private val closedNumbers: List<String>,
    private val frontNumbers: List<String>
) : () -> Unit {
    override fun invoke() {
        // Stores false, not null, so whoever else holds this reference reads a definite
        // not-fetching state.
        isFetching.set(false)
        Log.d("SubUserAdapter", "Closed numbers: ${closedNumbers.size}, Front numbers: ${frontNumbers.size}")
    }
}
