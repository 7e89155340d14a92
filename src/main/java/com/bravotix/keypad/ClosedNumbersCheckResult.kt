/*
 * Applies the result of a closed-number check to a submitted entry. Either it hands the closed and
 * non-closed items to a dialog, or it appends the already expanded pairs to the entry list and
 * adds them to the total. In both cases it then resets the keypad input state. The constructor
 * captures the input mode and the expanded list for one submission, and each call passes the
 * check's item lists and flag.
 */
package com.bravotix.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ClosedNumbersCheckResult(
    private val isReverseInput: Boolean,
    private val isKeywordInput: Boolean,
    private val expanded: List<Pair<String, Int>>,
    private val closedDialogItemsDelegate: MutableState<List<Pair<String, Int>>>,
    private val nonClosedDialogItemsDelegate: MutableState<List<Pair<String, Int>>>,
    private val isReverseForDialogDelegate: MutableState<Boolean>,
    private val showClosedDialogDelegate: MutableState<Boolean>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmountDelegate: MutableState<Int>,
    private val numberInputDelegate: MutableState<String>,
    private val newAmountExpectedDelegate: MutableState<Boolean>,
    private val reverseAmountDigitsDelegate: MutableState<String>,
    private val isReverseDelegate: MutableState<Boolean>,
    private val activeFieldDelegate: MutableState<ActiveField>,
    private val selectedKeywordDelegate: MutableState<String?>,
    private val editingReverseDelegate: MutableState<Boolean>,
    private val amountUseSlashDelegate: MutableState<Boolean>
) : (List<Pair<String, Int>>, List<Pair<String, Int>>, Boolean) -> Unit {

    override fun invoke(
        closedItems: List<Pair<String, Int>>,
        nonClosedItems: List<Pair<String, Int>>,
        hasClosedNumbers: Boolean
    ) {
        if (hasClosedNumbers) {
            closedDialogItemsDelegate.value = closedItems
            nonClosedDialogItemsDelegate.value = nonClosedItems
            // The dialog is put in reverse mode only when the input was reverse or keyword and
            // some non-closed items remain; for example, reverse input whose items are all closed
            // gives false.
            isReverseForDialogDelegate.value = (isReverseInput || isKeywordInput) && nonClosedItems.isNotEmpty()
            showClosedDialogDelegate.value = true
        } else {
            for ((numLabel, amount) in expanded) {
                // The label hash, the current nanoTime and the amount are combined with XOR, so
                // equal label and amount pairs added at different moments get different ids.
                val rawId = (numLabel.hashCode().toLong() xor System.nanoTime() xor amount.toLong())
                displayEntries.add(UiEntry(numLabel, amount, rawId))
                // The total grows by each expanded amount, so two pairs of 100 raise it by 200.
                totalAmountDelegate.value += amount
            }
        }
        // Reset after submit
        numberInputDelegate.value = ""
        // These resets run in both branches, so the input is cleared even while the dialog is
        // shown. The next digit starts a fresh amount, and focus returns to the number field with
        // no keyword selected.
        newAmountExpectedDelegate.value = true
        reverseAmountDigitsDelegate.value = ""
        isReverseDelegate.value = false
        activeFieldDelegate.value = ActiveField.Number
        selectedKeywordDelegate.value = null
        editingReverseDelegate.value = false
        amountUseSlashDelegate.value = false
    }
}
