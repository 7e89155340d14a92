package com.bravotix.keypad

/** Default onCommitSubmission: does nothing. */
internal object KeypadScreenKeypadScreenClosure : (List<Pair<String, Int>>, Int) -> Unit {
    override fun invoke(items: List<Pair<String, Int>>, total: Int) {}
}
