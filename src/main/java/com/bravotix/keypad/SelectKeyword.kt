package com.bravotix.keypad

import androidx.compose.runtime.MutableState

/**
 * Action handler for keyword selection in the keypad.
 */
internal class SelectKeyword(
    private val selectedKeyword: MutableState<String?>,
    private val isReverse: MutableState<Boolean>,
    private val numberInput: MutableState<String>,
    private val activeField: MutableState<ActiveField>,
    private val amountDigits: MutableState<String>,
    private val reverseAmountDigits: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val amountUseSlash: MutableState<Boolean>,
    private val newAmountExpected: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(kw: String) {
        selectedKeyword.value = kw
        isReverse.value = false

        // Keywords that always go directly to amount field
        val directAmountKeywords = setOf("ပါဝါ", "ညီ", "ကို", "ညီကို", "အပူးစုံ", "စုံပူး", "မပူး", "စုံစုံ", "မမ", "စုံမ", "မစုံ", "နက္ခတ်")
        // Keywords that go to amount field when single digit input is entered
        val numberDependentKeywords = setOf("ထိပ်", "နောက်", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်", "ဘရိတ်", "အပါ")

        // Pick the field that receives input next
        activeField.value = when {
            kw in directAmountKeywords -> ActiveField.Amount
            // These keywords skip the number field only when exactly one digit is already typed.
            // Otherwise that digit must still be entered first.
            numberInput.value.length == 1 && kw in numberDependentKeywords -> ActiveField.Amount
            else -> ActiveField.Number
        }
        // Any keyword choice starts a new amount. Both amount strings are cleared, reverse editing
        // and slash are off, and the next digit starts fresh.
        amountDigits.value = ""
        reverseAmountDigits.value = ""
        editingReverse.value = false
        amountUseSlash.value = false
        newAmountExpected.value = true
    }
}
