/*
 * Takes the submitted pairs and total and discards both.
 */
package com.bravotix.keypad

/** Default onCommitSubmission: does nothing. */
internal object NoSubmission : (List<Pair<String, Int>>, Int) -> Unit {
    override fun invoke(items: List<Pair<String, Int>>, total: Int) {}
}
