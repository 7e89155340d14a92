package com.bravotix.utils

import kotlin.text.MatchResult

internal class CopyLogicParseNumbersClosure13x1 : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String = it.value
}
