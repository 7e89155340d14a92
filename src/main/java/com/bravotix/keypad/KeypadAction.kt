/*
 * Applies each keypad command string to the shared Compose state passed in: the active field, the
 * number text, the main and reverse amount digits, and the keyword, reverse and slash flags. OK
 * expands the current input into number/amount pairs with expandToEntries. If a checkClosedNumbers
 * function is supplied, it receives those pairs together with a ClosedNumbersCheckResult built on
 * the same state objects. Otherwise the pairs go straight into displayEntries and totalAmount and
 * the input is reset. An action string not matched by the when changes nothing.
 */
package com.bravotix.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Handles all keypad button actions.
 */
internal class KeypadAction(
    private val checkClosedNumbers: ((List<Pair<String, Int>>, Boolean, (List<Pair<String, Int>>, List<Pair<String, Int>>, Boolean) -> Unit) -> Unit)?,
    private val activeField: MutableState<ActiveField>,
    private val numberInput: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val amountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val selectedKeyword: MutableState<String?>,
    private val amountUseSlash: MutableState<Boolean>,
    private val newAmountExpected: MutableState<Boolean>,
    private val closedDialogItems: MutableState<List<Pair<String, Int>>>,
    private val nonClosedDialogItems: MutableState<List<Pair<String, Int>>>,
    private val isReverseForDialog: MutableState<Boolean>,
    private val showClosedDialog: MutableState<Boolean>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>,
) : (String) -> Unit {

    override fun invoke(action: String) {
        when (action) {
            "DELETE_ALL" -> {
                // Resets the whole input line back to number entry. It leaves displayEntries,
                // totalAmount and newAmountExpected untouched.
                numberInput.value = ""
                amountDigits.value = ""
                reverseAmountDigits.value = ""
                isReverse.value = false
                selectedKeyword.value = null
                activeField.value = ActiveField.Number
                editingReverse.value = false
                amountUseSlash.value = false
            }
            "/" -> {
                // In the amount field a slash switches to reverse-amount entry, and from then on
                // DELETE edits reverseAmountDigits.
                if (activeField.value == ActiveField.Amount) {
                    // newAmountExpected is cleared only once a main amount exists, so a slash
                    // typed before any digits leaves it unchanged.
                    if (amountDigits.value.isNotEmpty()) {
                        newAmountExpected.value = false
                    }
                    amountUseSlash.value = true
                    isReverse.value = true
                    editingReverse.value = true
                } else if (activeField.value == ActiveField.Number
                    && selectedKeyword.value == "အကပ်"
                    && numberInput.value.isNotEmpty()
                    && numberInput.value.last() != '/'
                ) {
                    // With the အကပ် keyword the slash is appended only after some text and never
                    // twice in a row, e.g. "12" becomes "12/" but "12/" stays as it is.
                    numberInput.value += "/"
                }
            }
            "R" -> {
                // Turning reverse on drops any selected keyword; turning it off does not bring the
                // keyword back.
                isReverse.value = !isReverse.value
                if (isReverse.value) {
                    selectedKeyword.value = null
                }
                // With number text present, R also moves entry to the amount field; with an empty
                // number it stays in the number field.
                if (activeField.value == ActiveField.Number && numberInput.value.isNotEmpty()) {
                    activeField.value = ActiveField.Amount
                }
                amountUseSlash.value = false
            }
            "OK" -> {
                // Digit text that is empty, non-numeric or too large for an Int counts as 0, e.g.
                // "" gives 0 and "50" gives 50.
                val amt = amountDigits.value.toIntOrNull() ?: 0
                val rAmt = reverseAmountDigits.value.toIntOrNull() ?: 0

                val expanded = expandToEntries(
                    numberInput.value, selectedKeyword.value, amt, rAmt, isReverse.value, amountUseSlash.value,
                )

                // When expansion yields no pairs, OK changes nothing and the typed input stays.
                if (expanded.isNotEmpty()) {
                    if (checkClosedNumbers != null) {
                        // Input counts as reverse when the flag is on, or when reverse digits were
                        // typed even with the flag off.
                        val isReverseInput = isReverse.value || reverseAmountDigits.value.isNotEmpty()
                        // Input counts as keyword input when a keyword is selected or expansion
                        // gave more than two pairs.
                        val isKeywordInput = selectedKeyword.value != null || expanded.size > 2

                        // The Boolean tells the checker whether reverse or keyword input produced
                        // the list. The ClosedNumbersCheckResult holds the same state objects, so
                        // in this branch any adding of entries and resetting is done through it
                        // rather than here.
                        checkClosedNumbers(
                            expanded,
                            isReverseInput || isKeywordInput,
                            ClosedNumbersCheckResult(
                                isReverseInput, isKeywordInput, expanded,
                                closedDialogItems, nonClosedDialogItems,
                                isReverseForDialog, showClosedDialog,
                                displayEntries, totalAmount,
                                numberInput, newAmountExpected,
                                reverseAmountDigits, isReverse,
                                activeField, selectedKeyword, editingReverse,
                                amountUseSlash,
                            ),
                        )
                    } else {
                        expanded.forEach { (num, a) ->
                            displayEntries.add(
                                UiEntry(
                                    num, a, System.nanoTime() xor num.hashCode().toLong() xor a.toLong(),
                                ),
                            )
                            totalAmount.value += a
                        }
                        // Resets for the next number but leaves amountDigits as they are, unlike
                        // DELETE_ALL, which clears the amount.
                        numberInput.value = ""
                        newAmountExpected.value = true
                        reverseAmountDigits.value = ""
                        isReverse.value = false
                        activeField.value = ActiveField.Number
                        selectedKeyword.value = null
                        editingReverse.value = false
                        amountUseSlash.value = false
                    }
                }
            }
            "ENTER" -> {
                // ENTER moves from number to amount entry only when one of these keywords is
                // selected and number text exists; otherwise it does nothing.
                val enterTriggers = setOf(
                    "အကပ်", "ခွေ", "ခွေပူး",
                    "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်",
                    "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်",
                )
                if (activeField.value == ActiveField.Number
                    && selectedKeyword.value in enterTriggers
                    && numberInput.value.isNotEmpty()
                ) {
                    activeField.value = ActiveField.Amount
                }
            }
            "DELETE" -> {
                // Removes one character from the buffer being edited, and leaves empty text
                // unchanged. The number field is checked before editingReverse.
                when {
                    activeField.value == ActiveField.Number -> {
                        if (numberInput.value.isNotEmpty()) numberInput.value = numberInput.value.dropLast(1)
                    }
                    // Outside the number field, editingReverse (set by the amount-field slash)
                    // sends deletes to the reverse digits instead of the main amount.
                    editingReverse.value -> {
                        if (reverseAmountDigits.value.isNotEmpty()) {
                            reverseAmountDigits.value = reverseAmountDigits.value.dropLast(1)
                        }
                    }
                    else -> {
                        if (amountDigits.value.isNotEmpty()) amountDigits.value = amountDigits.value.dropLast(1)
                    }
                }
            }
        }
    }
}
