/*
 * Holds a named sales time with a commission value and a whole-number multiplier, and can be
 * passed as a Parcelable.
 */
package com.bravotix

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.UUID

@Parcelize
data class SalesTime(
    val id: String = UUID.randomUUID().toString(), // Generate unique ID automatically
    val name: String,
    val commission: Double,
    val multiplier: Int
) : Parcelable
