/*
 * Drives the voucher list and detail screens under Robolectric against a BackendStub that is
 * restarted with extra seed lines before each test, with the seed agent signed in. Tests create
 * vouchers by posting straight to the backend, then build the list activity for sub-user 1.
 * TestBackend.waitUntil runs the main looper until the background fetches have filled the
 * RecyclerViews. Rows are created and bound through the adapter directly, so their views can be
 * read and clicked. The intents that Robolectric records as started carry each test from the list
 * to the detail and on to the keypad.
 */
package com.bravotix

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import bravotix.backend.BackendStub
import com.bravotix.keypad.KeypadActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoucherActivitiesTest {
    /**
     * Started in setUp and stopped in tearDown, so each test sees only the seed data plus what it
     * posts.
     */
    private lateinit var backend: BackendStub
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Sub-user 1 matches the seeded sub line, so the list asks the backend for that sub-user's
     * vouchers.
     */
    private val listIntent = Intent(app, VoucherListActivity::class.java).putExtra("sub_user_id", 1).putExtra("sub_user_name", "bettor")

    @Before fun setUp() {
        // sub-user 1 of agent 1, with one voucher saved yesterday morning (too old to delete)
        backend = TestBackend.start("sub 1 1 1 bettor pw 10 80 1\nvoucher 1 1 today-1 09:00:00 12=100\n")
        // Sets today as the selected date, so the list leaves out the seeded voucher from
        // yesterday until a test signs in again with another date.
        TestBackend.signIn(app)
    }

    @After fun tearDown() = backend.stop()

    /**
     * Setting doOutput makes the request a POST carrying the form body. The reply is parsed as
     * JSON, and an HTTP error status throws when inputStream is read.
     */
    private fun post(path: String, body: String): JSONObject {
        val conn = URL(Backend.url + path).openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    /**
     * URL-encodes the JSON array so that its quotes, braces and commas survive inside the form
     * body.
     */
    private fun items(json: String) = "items=" + URLEncoder.encode(json, "UTF-8")

    /**
     * total_amount is sent as 0, yet the list later shows 350 KS for 100 + 250, so the shown total
     * comes from the items and not from this field.
     */
    private fun saveVoucher(json: String) =
        post("add_voucher.php", "sub_user_id=1&parent_user_id=1&total_amount=0&session_id=1&session_name=x&" + items(json))

    /** Row [i] of [rv] as its adapter creates and binds it. */
    private fun row(rv: RecyclerView, i: Int): View {
        // The unchecked cast lets createViewHolder and bindViewHolder take a plain ViewHolder,
        // whatever holder type the screen's adapter declares.
        @Suppress("UNCHECKED_CAST") val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Builds the row outside any layout pass, so its click listeners and texts are reachable
        // without measuring or scrolling the list.
        return adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * The first saved voucher holds 12=100 and 34=250, so its row shows 350 KS and 2 entries. Rows
     * are numbered from 01 in the order the vouchers were saved.
     */
    @Test fun listsVouchersAndOpensOneWithItsItems() {
        saveVoucher("""[{"number":"12","amount":100},{"number":"34","amount":250}]""")
        saveVoucher("""[{"number":"57","amount":500}]""")
        val list = Robolectric.buildActivity(VoucherListActivity::class.java, listIntent).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Only today's two vouchers are listed; the seeded voucher from yesterday adds no third
        // row.
        TestBackend.waitUntil { rv.adapter?.itemCount == 2 }
        val first = row(rv, 0)
        assertEquals("ဘောင်ချာ #01", text(first, R.id.tvVoucherNo))
        assertEquals("350 KS", text(first, R.id.tvTotalAmount))
        assertEquals("အကွက်ရေ: 2", text(first, R.id.tvItemCount))
        assertEquals("ဘောင်ချာ #02", text(row(rv, 1), R.id.tvVoucherNo))

        first.performClick()
        // nextStartedActivity takes the intent the click recorded, so the detail can then be built
        // as a real activity from it.
        val open = shadowOf(list).nextStartedActivity
        assertEquals(VoucherDetailActivity::class.java.name, open.component!!.className)
        val controller = Robolectric.buildActivity(VoucherDetailActivity::class.java, open).setup()
        val detail = controller.get()
        val total = detail.findViewById<TextView>(R.id.tvTotalAmount)
        // The total is filled in after a background fetch, so the test waits on its text before it
        // reads the item list.
        TestBackend.waitUntil { total.text.toString() == "စုစုပေါင်း: 350 KS" }
        val items = detail.findViewById<RecyclerView>(R.id.rvDetailItems)
        assertEquals(2, items.adapter!!.itemCount)
        // Each detail row is itself a TextView in "number  -  amount" form; row 1 is the second
        // item, 34 with 250.
        assertEquals("34  -  250", (row(items, 1) as TextView).text.toString())

        // add more: the keypad in add-to-voucher mode, then the detail reloads on return
        detail.findViewById<View>(R.id.fabAdd).performClick()
        val keypad = shadowOf(detail).nextStartedActivity
        assertEquals(KeypadActivity::class.java.name, keypad.component!!.className)
        assertTrue(keypad.getBooleanExtra("is_add_to_voucher", false))
        // The keypad must receive the same voucher_id that the detail screen was opened with.
        assertEquals(open.getIntExtra("voucher_id", 0), keypad.getIntExtra("voucher_id", 0))
        // Adds 99=50 to that voucher through add_voucher_items.php instead of running the keypad.
        post("add_voucher_items.php", "voucher_id=${keypad.getIntExtra("voucher_id", 0)}&" + items("""[{"number":"99","amount":50}]"""))
        // Pausing and resuming the detail makes it load again: 350 + 50 gives the 400 total and a
        // third row.
        controller.pause().resume()
        TestBackend.waitUntil { total.text.toString() == "စုစုပေါင်း: 400 KS" }
        assertEquals(3, items.adapter!!.itemCount)
    }

    /**
     * A voucher saved today is deleted only after the positive button of its dialog is pressed.
     * The seeded voucher from yesterday is refused at the button itself.
     */
    @Test fun onlyAFreshVoucherCanBeDeletedAfterConfirming() {
        saveVoucher("""[{"number":"12","amount":100}]""")
        val list = Robolectric.buildActivity(VoucherListActivity::class.java, listIntent).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitUntil { rv.adapter?.itemCount == 1 }
        row(rv, 0).findViewById<View>(R.id.btnDelete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Opening the dialog removes nothing; the row stays until the deletion is confirmed.
        assertEquals(1, rv.adapter!!.itemCount)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { rv.adapter?.itemCount == 0 }
        assertEquals("ဖျက်ပြီးပါပြီ", ShadowToast.getTextOfLatestToast())

        // yesterday's voucher: refused, nothing asked, still listed
        TestBackend.signIn(app, date = LocalDate.now().minusDays(1).toString())
        // A new list activity reads the changed SELECTED_DATE, so it lists only the seeded voucher
        // from yesterday.
        val old = Robolectric.buildActivity(VoucherListActivity::class.java, listIntent).setup().get()
        val oldRv = old.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitUntil { oldRv.adapter?.itemCount == 1 }
        row(oldRv, 0).findViewById<View>(R.id.btnDelete).performClick()
        assertEquals("သက်မှတ်ချိန်ကျော်သွားပါပီ", ShadowToast.getTextOfLatestToast())
        // The latest dialog is still the one from the first delete, so no confirmation was opened
        // for the old voucher.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        // The backend still holds exactly one voucher for sub-user 1: the old one, since today's
        // voucher was deleted.
        assertEquals(1, post("get_vouchers.php", "sub_user_id=1").getJSONArray("data").length())
    }
}
