/*
 * Drives the copy-and-edit screen through its buttons and checks the text box, the clipboard and
 * the latest toast after each click. One built activity is shared by every step of a test, so each
 * assertion sees the text the previous clicks left behind.
 */
package com.bravotix

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CopyEditActivityTest {
    /**
     * Built and set up once per test instance, which runs create, start and resume so the views
     * exist before any click.
     */
    private val activity = Robolectric.buildActivity(CopyEditActivity::class.java).setup().get()
    /**
     * A getter rather than a stored value, so each access looks the view up again in the current
     * activity.
     */
    private val content get() = activity.findViewById<EditText>(R.id.etContent)
    private val clipboard get() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    @Test
    fun pasteNormalisesCopyReplaceAndClear() {
        // Three pasted lines that join the number and amount with different separator characters,
        // ending in a trailing newline.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "12@500\n34®200\n56အာ100\n"))
        click(R.id.btnPast)
        // Each separator comes back as R and the trailing newline is gone, so the box holds
        // exactly three lines.
        assertEquals("12R500\n34R200\n56R100", content.text.toString())
        // A comma-separated search list: both 12 and 34 are replaced by 99, while 56 is left
        // alone.
        activity.findViewById<EditText>(R.id.etSearchText).setText("12,34")
        activity.findViewById<EditText>(R.id.etReplaceText).setText("99")
        click(R.id.btnReplace)
        assertEquals("99R500\n99R200\n56R100", content.text.toString())
        click(R.id.btnCopy)
        assertEquals("99R500\n99R200\n56R100", clipboard.primaryClip!!.getItemAt(0).text)
        click(R.id.btnClear)
        assertEquals("", content.text.toString())
    }

    @Test
    fun fillAboveAndBelowFromTheTemplateLine() {
        // The last line carries the R500 suffix that the two bare lines above it lack.
        content.setText("12\n34\n56R500")
        click(R.id.btnFillAbove)
        assertEquals("12R500\n34R500\n56R500", content.text.toString())
        // The first line is the template, and the fill stops short of the non-numeric line xx,
        // which stays as written.
        content.setText("78=300\n90\n11\nxx")
        click(R.id.btnFillBelow)
        assertEquals("78=300\n90=300\n11=300\nxx", content.text.toString())
        // No line has a suffix to copy, so filling is refused with a toast.
        content.setText("12\n34")
        click(R.id.btnFillBelow)
        assertEquals("ပုံစံ မတွေ့ပါ (ဥပမာ: 05 R 500)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyFieldsAreRefused() {
        // Run on a fresh, empty box, so each refusal is checked before any text exists.
        click(R.id.btnCopy)
        assertEquals("စာသားထည့်ပြီးမှ Copy လုပ်ပါ", ShadowToast.getTextOfLatestToast())
        click(R.id.btnReplace)
        assertEquals("စာသားထည့်ပါ", ShadowToast.getTextOfLatestToast())
        content.setText("12R500")
        click(R.id.btnReplace)
        assertEquals("ရှာရန်စာသား ထည့်ပါ", ShadowToast.getTextOfLatestToast())
        // Clearing the clip makes the paste button find nothing to read.
        clipboard.clearPrimaryClip()
        click(R.id.btnPast)
        assertEquals("Clipboard မှာ data မရှိသေးပါ", ShadowToast.getTextOfLatestToast())
    }
}
