/*
 * Returns the matched text followed by ###SPLIT###, as a Regex.replace transform.
 */
package com.bravotix.utils

import kotlin.text.MatchResult

internal class AppendSplitMarker : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence = match.value + "###SPLIT###"
}
