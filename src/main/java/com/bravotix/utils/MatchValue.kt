/*
 * Maps a regex match to its matched text, for example inside findAll.
 */
package com.bravotix.utils

import kotlin.text.MatchResult

internal class MatchValue : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value
}
