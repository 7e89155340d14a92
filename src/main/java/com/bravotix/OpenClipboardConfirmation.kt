/*
 * Callback that wraps filtered parsed items in a ParseResult, dismisses the dialog and opens
 * ClipboardConfirmationActivity for the sub-user at the stored adapter position. The result, the
 * sub-user's identifiers and the adapter's session details all travel as intent extras.
 */
package com.bravotix

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AlertDialog

import com.bravotix.utils.ParseResult
import com.bravotix.utils.ParsedItem

import java.util.ArrayList

import kotlin.collections.emptyList

internal class OpenClipboardConfirmation(
    private val adapter: SubUserAdapter,
    private val position: Int,
    private val dialog: AlertDialog,
    private val context: Context
) : (List<ParsedItem>) -> Unit {
    override fun invoke(filteredItems: List<ParsedItem>) {
        // The last argument is the sum of item amounts; for example, amounts 10 and 25 give 35,
        // and an empty list gives zero.
        val finalResult = ParseResult(
            ArrayList<ParsedItem>(),
            filteredItems,
            emptyList<String>(),
            emptyList<String>(),
            filteredItems.sumOf { it.amount }
        )
        val subUser = adapter.subUserList[position]
        dialog.dismiss()
        val intent = Intent(context, ClipboardConfirmationActivity::class.java).apply {
            // The extra can only be stored if ParseResult is a type Intent accepts, such as
            // Parcelable or Serializable.
            putExtra("parse_result", finalResult)
            putExtra("sub_user_id", subUser.id)
            putExtra("sub_user_name", subUser.username)
            putExtra("parent_user_id", subUser.parentUserId)
            putExtra("session_id", adapter.sessionId)
            putExtra("session_name", adapter.sessionName)
        }
        context.startActivity(intent)
    }
}
