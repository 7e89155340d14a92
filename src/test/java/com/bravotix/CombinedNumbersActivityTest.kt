/*
 * Checks that CombinedNumbersActivity sums one sub-user's voucher numbers and copies them. Of the
 * three seeded vouchers, the 12=900 one is not counted. Number 12 totals 500 + 300 = 800, number
 * 34 totals 200, and the grand total is 1,000.
 */
package com.bravotix

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import bravotix.backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CombinedNumbersActivityTest {
    private lateinit var backend: BackendStub

    @Before fun start() {
        backend = TestBackend.start("sub 5 1 1 ko_aung pw5 10 80 1\nvoucher 5 1 today 09:00:00 12=500 34=200\nvoucher 5 1 today 10:00:00 12=300\nvoucher 5 2 today 17:00:00 12=900")
        TestBackend.signIn(RuntimeEnvironment.getApplication())
    }
    @After fun stop() = backend.stop()

    @Test
    fun sumsTheSubUsersNumbersOfTheSessionAndCopiesThem() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CombinedNumbersActivity::class.java)
            .putExtra("sub_user_id", 5).putExtra("sub_user_name", "ko_aung")
        val activity = Robolectric.buildActivity(CombinedNumbersActivity::class.java, intent).setup().get()
        // Polled until the total is filled in, since the sums load asynchronously.
        TestBackend.waitUntil { activity.findViewById<TextView>(R.id.tvGrandTotal).text.isNotEmpty() }
        assertEquals("1,000 KS", activity.findViewById<TextView>(R.id.tvGrandTotal).text)
        val firstRow = activity.findViewById<LinearLayout>(R.id.itemsContainer).getChildAt(0) as LinearLayout
        // A row's first three views hold its position, number and summed amount.
        assertEquals(listOf("1", "12", "800"), (0..2).map { (firstRow.getChildAt(it) as TextView).text.toString() })

        activity.findViewById<TextView>(R.id.btnCopy).performClick()
        // Reads back what the copy button placed on the system clipboard.
        val copied = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied.startsWith("ko_aung - ဂဏန်းစာရင်း"))
        // The copied text lines up position, number and amount in fixed-width columns, between a
        // title line and a total line.
        assertTrue(copied.contains("2       34           200"))
        assertTrue(copied.contains("စုစုပေါင်း         1,000 KS"))
    }
}
