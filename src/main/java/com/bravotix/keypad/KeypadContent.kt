/*
 * Wraps the keypad screen in a Material theme and connects its callbacks to the hosting activity.
 * The screen reports a committed list of items with a total. The submission handler first reads an
 * account-active flag from the "UserPrefs" shared preferences. It then uses the IDs given at
 * construction to decide between appending to an existing voucher and saving a new one.
 * Closed-number checks and clipboard copying are passed straight to the activity.
 */
package com.bravotix.keypad

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

/**
 * Holds the activity and IDs as immutable fields, so every submission made through one instance
 * targets the same voucher, users and session.
 */
class KeypadContent(
    private val subUserName: String,
    private val activity: KeypadActivity,
    private val isAddToVoucher: Boolean,
    private val voucherId: Int,
    private val subUserId: Int,
    private val parentUserId: Int,
    private val sessionId: Int,
    private val sessionName: String
) {
    @Composable
    operator fun invoke() {
        MaterialTheme {
            Surface {
                KeypadScreen(
                    subUserName = subUserName,
                    onClose = { activity.finish() },
                    onCommitSubmission = { itemsToPrint, totalAmount ->
                        val prefs = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                        val isActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
                        if (!isActive) {
                            // When the stored flag is false, only a toast is shown and nothing is
                            // saved; a missing key defaults to true, so submission is allowed.
                            Toast.makeText(
                                activity,
                                "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // An empty item list never reaches either save path.
                            if (itemsToPrint.isNotEmpty()) {
                                // ၁။ အကယ်၍ ဘောင်ချာထဲသို့ ဆက်မှန်နေခြင်း (Add ချင်ခြင်း) ဖြစ်လျှင်
                                if (isAddToVoucher && voucherId > 0) {
                                    // Appending takes priority: with isAddToVoucher true and
                                    // voucherId 5, items go to voucher 5 even when both user IDs
                                    // are also valid.
                                    activity.addItemsToVoucher(voucherId, itemsToPrint, totalAmount)

                                    // ၂။ ပုံမှန် ဘောင်ချာအသစ်ဖြတ်ခြင်း (Save Voucher)
                                } else if (subUserId > 0 && parentUserId > 0) {
                                    // Both user IDs must be above zero; subUserId 3 with
                                    // parentUserId 0 falls through to the error toast instead.
                                    activity.saveVoucher(
                                        subUserId = subUserId,
                                        parentUserId = parentUserId,
                                        items = itemsToPrint,
                                        total = totalAmount,
                                        sessionId = sessionId,
                                        sessionName = sessionName
                                    )

                                    // ၃။ ID မပြည့်စုံသေးပါက
                                } else {
                                    Toast.makeText(
                                        activity,
                                        "User ID not found",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            } else {
                                Toast.makeText(activity, "စာရင်းထည့်ပါ", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    checkClosedNumbers = { input, isReverse, callback ->
                        activity.checkForClosedNumbers(
                            input,
                            isReverse,
                            callback
                        )
                    },
                    copyToClipboard = { textToShare -> activity.copyTextToClipboard(textToShare) }
                )
            }
        }
    }
}
