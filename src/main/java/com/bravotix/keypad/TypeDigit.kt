/*
 * Routes one typed digit into the keypad state according to the active field. In the amount field,
 * the digit goes to either the normal or the reverse amount string. In the number field, the
 * selected keyword decides whether a single digit is kept, digits accumulate without limit, or a
 * plain two-digit number is built. Filling the number moves focus to the amount field, and any
 * other field ignores the digit.
 */
package com.bravotix.keypad

import androidx.compose.runtime.MutableState

internal class TypeDigit(
    private val activeFieldDelegate: MutableState<ActiveField>,
    private val selectedKeywordDelegate: MutableState<String?>,
    private val numberInputDelegate: MutableState<String>,
    private val newAmountExpectedDelegate: MutableState<Boolean>,
    private val amountDigitsDelegate: MutableState<String>,
    private val editingReverseDelegate: MutableState<Boolean>,
    private val reverseAmountDigitsDelegate: MutableState<String>
) : (String) -> Unit {

    override fun invoke(d: String) {
        when (activeFieldDelegate.value) {
            ActiveField.Amount -> {
                // Start a fresh amount when a new one is expected. Accumulate subsequent digits.
                if (newAmountExpectedDelegate.value) {
                    amountDigitsDelegate.value = ""
                    newAmountExpectedDelegate.value = false
                }
                // The reverse amount keeps its own digit string, but the normal amount is still
                // cleared above when a new amount is expected, even while the reverse amount is
                // being edited.
                if (editingReverseDelegate.value) {
                    reverseAmountDigitsDelegate.value = reverseAmountDigitsDelegate.value + d
                } else {
                    amountDigitsDelegate.value = amountDigitsDelegate.value + d
                }
            }

            ActiveField.Number -> {
                // These keywords take exactly one digit and are matched by exact string equality
                // with the selected keyword.
                val oneDigitKeywords = setOf(
                    "ထိပ်",
                    "နောက်",
                    "စုံရှေ့ကပ်",
                    "စုံနောက်ကပ်",
                    "စုံရှေ့နောက်",
                    "မရှေ့ကပ်",
                    "မနောက်ကပ်",
                    "မရှေ့နောက်",
                    "ဘရိတ်",
                    "အပါ"
                )
                // With these keywords the number digits grow without a length limit.
                val multiDigitsKeywords = setOf(
                    "ခွေ",
                    "ခွေပူး",
                    "အကပ်"
                )
                // Single-digit keyword handling
                val selected = selectedKeywordDelegate.value
                if (selected != null && selected in oneDigitKeywords) {
                    // A length below 1 means the input is empty, so the first digit is appended
                    // and focus moves to Amount; for example, an empty input plus "5" gives "5".
                    if (numberInputDelegate.value.length < 1) {
                        numberInputDelegate.value = numberInputDelegate.value + d
                        if (numberInputDelegate.value.length >= 1) {
                            activeFieldDelegate.value = ActiveField.Amount
                        }
                        return
                    }
                    // A digit is already present: replace it
                    numberInputDelegate.value = d
                    activeFieldDelegate.value = ActiveField.Amount
                    return
                }

                // Multi-digit keywords accumulate
                if (selected != null && selected in multiDigitsKeywords) {
                    // Focus stays on Number here, so these digits keep appending with each call.
                    numberInputDelegate.value = numberInputDelegate.value + d
                    return
                }

                // Default: plain two-digit numbers
                if (numberInputDelegate.value.length < 2) {
                    // For example, an empty input plus "4" gives "4", and adding "7" gives "47"
                    // and moves focus to Amount. A third digit typed while still on Number is
                    // dropped.
                    numberInputDelegate.value = numberInputDelegate.value + d
                    if (numberInputDelegate.value.length >= 2) activeFieldDelegate.value = ActiveField.Amount
                }
            }

            else -> { /* ignore */ }
        }
    }
}
