package com.bravotix.utils

import kotlin.text.MatchResult

internal class CopyLogicParseTmpClosure : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence = it.value + "###SPLIT###"
}
