/*
 * Pastes bets through a sub-user row's clipboard dialog and checks how closed numbers and closed
 * front digits are split from the rest. Each paste waits for a log line showing the closed numbers
 * have loaded, fills the clipboard, then clicks the paste and add buttons. If a bet is closed, a
 * second dialog lists those bets; its positive button either keeps the open bets or copies the
 * closed ones back. Open bets reach the next screen as a ParseResult extra, which started() reads.
 */
package com.bravotix

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.bravotix.utils.ParseResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Closed/front-number split of pasted bets (SubUserAdapter.checkClosedNumbersAndProceed), through the row's clipboard dialog. */
@RunWith(RobolectricTestRunner::class)
class SubUserClosedNumbersTest {
    /**
     * Flattens a view tree depth-first, parent before children, so dialog buttons can be found by
     * their text.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun closedAndFrontNumbersAreSplitOff() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val backend = TestBackend.start("sub 5 1 1 alice pw 10 80 1")  // closed 11 22 33, front 9 (session 1)
        TestBackend.signIn(ctx)
        val activity = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list fills asynchronously, so the test waits until row 0 has a view holder.
        TestBackend.waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
        val clipboard = ctx.getSystemService(ClipboardManager::class.java)
        fun paste(text: String): AlertDialog? {
            // Clearing the log makes the wait below match only this paste's loading message, not
            // one from an earlier paste.
            ShadowLog.clear()
            (rv.findViewHolderForAdapterPosition(0) as SubUserAdapter.ViewHolder).btnClipboard.performClick()
            val preview = ShadowDialog.getLatestDialog()
            // The closed-number check can only split bets once this log line shows that data has
            // arrived.
            TestBackend.waitUntil { ShadowLog.getLogsForTag("SubUserAdapter").any { it.msg.startsWith("Closed numbers") } }
            clipboard.setPrimaryClip(ClipData.newPlainText("bets", text))
            val buttons = views(preview.window!!.decorView).filterIsInstance<Button>()
            buttons.single { it.text == "PAST" }.performClick()
            buttons.single { it.text == "ထည့်မယ်" }.performClick()
            // Returns null when no new dialog appeared, meaning that nothing pasted was closed.
            return (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== preview }
        }
        fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
        fun AlertDialog.positive() = getButton(AlertDialog.BUTTON_POSITIVE).run {    // its text; clicks it
            // Idling the main looper runs the work the click posted, so any activity start or
            // clipboard write has happened before the next assertion.
            text.toString().also { performClick(); shadowOf(Looper.getMainLooper()).idle() }
        }
        // Reads the raw items from the started intent's ParseResult as number:amount pairs;
        // calling it also consumes that intent.
        fun started() = (shadowOf(activity).nextStartedActivity.getSerializableExtra("parse_result") as ParseResult)
            .rawItems.joinToString(" ") { "${it.number}:${it.amount}" }

        assertNull(paste("12 500"))                     // nothing closed: straight on
        assertEquals("12:500", started())
        paste("12 500\n33 200\n95 100")!!.run {        // exact closed number, and front digit 9
            // 33 is closed outright and 95 starts with the closed front digit 9, while 12 stays
            // open.
            assertEquals("33 = 200\n95 = 100", message())
            assertEquals("ယူမယ်", positive())
        }
        assertEquals("12:500", started())               // the rest goes on
        // With only closed bets pasted in plain form, the positive button is COPY and puts them
        // back on the clipboard in number = amount form.
        assertEquals("COPY", paste("11 500")!!.positive())   // a single closed number: COPY puts it back
        assertEquals("11 = 500", clipboard.primaryClip!!.getItemAt(0).text)
        // COPY starts no screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("ယူမယ်", paste("11R500")!!.positive())   // reversed input: no COPY, and nothing left to take
        // All the bets were closed, so taking the open ones leaves an empty list and a toast
        // instead of a new screen.
        assertEquals("စာရင်းမရှိပါ", ShadowToast.getTextOfLatestToast())
        backend.stop()
    }
}
