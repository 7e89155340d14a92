package com.bravotix

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import bravotix.backend.BackendStub
import com.bravotix.keypad.KeypadActivity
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubUserListActivityTest {
    private lateinit var backend: BackendStub
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        backend = TestBackend.start("sub 5 1 1 ko_aung pw5 10 80 1\nvoucher 5 1 today 09:00:00 12=1000 34=500")
        TestBackend.signIn(context)
    }
    @After fun stop() = backend.stop()

    private fun openList(): Pair<SubUserListActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        return activity to list
    }

    private fun row(list: RecyclerView) = list.findViewHolderForAdapterPosition(0)!!.itemView

    @Test
    fun rowsShowTheDaysTotalsAndOpenTheirScreens() {
        val (activity, list) = openList()
        val row = row(list)
        assertEquals("ID NO: 1", row.findViewById<TextView>(R.id.tvId).text)
        assertEquals("ko_aung", row.findViewById<TextView>(R.id.tvName).text)
        assertEquals("1,500", row.findViewById<TextView>(R.id.tvTotal).text)
        assertEquals("150", row.findViewById<TextView>(R.id.tvCommissionAmt).text)
        assertEquals("1,350", row.findViewById<TextView>(R.id.tvNet).text)

        row.performLongClick()
        val copied = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(copied.contains("USERNAME : ko_aung") && copied.contains("PASSWORD : pw5"))

        mapOf(R.id.btnAdd to KeypadActivity::class.java, R.id.btnGanan to CombinedNumbersActivity::class.java,
            R.id.btnBaungcha to VoucherListActivity::class.java, R.id.btnAkway to RangeSummaryActivity::class.java
        ).forEach { (id, screen) ->
            row.findViewById<View>(id).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            assertEquals(5, started.getIntExtra("sub_user_id", 0))
        }
    }

    @Test
    fun inactiveAccountIsRefused() {
        context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        val (activity, list) = openList()
        activity.findViewById<View>(R.id.fabAdd).performClick()
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        row(list).findViewById<View>(R.id.btnAdd).performClick()
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun deleteAsksThenRemovesTheSubUser() {
        val (_, list) = openList()
        row(list).findViewById<View>(R.id.btnEdit).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { TestBackend.get("get_sub_users.php?parent_user_id=1").getJSONArray("data").length() == 0 }
        TestBackend.waitUntil { list.adapter!!.itemCount == 0 }
    }

    @Test
    fun pastedBetsAreCheckedConfirmedAndSaved() {
        val (activity, list) = openList()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("bets", "56.78=200\n13R 300\nabc"))
        row(list).findViewById<View>(R.id.btnClipboard).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.button("PAST").performClick()
        val box = dialog.views().filterIsInstance<EditText>().single()
        dialog.button("ထည့်မယ်").performClick()
        assertEquals("abc", box.text.toString())          // the bad line stays for correction, good ones are kept
        box.setText("11 90 100")                          // 11 is closed today, 9 is a closed front digit
        dialog.button("ထည့်မယ်").performClick()
        TestBackend.waitUntil { ShadowDialog.getLatestDialog() !== dialog }
        val closed = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("11 = 100\n90 = 100", closed.findViewById<TextView>(android.R.id.message)!!.text.toString())
        closed.getButton(DialogInterface.BUTTON_POSITIVE).performClick()   // ယူမယ်: keep the open numbers only
        TestBackend.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val confirm = Robolectric.buildActivity(ClipboardConfirmationActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val groups = confirm.findViewById<RecyclerView>(R.id.rvItems).apply { measure(0, 0); layout(0, 0, 1080, 5000) }
        assertEquals(2, groups.adapter!!.itemCount)       // one group a pasted line
        assertEquals("စုစုပေါင်း: 1,000", confirm.findViewById<TextView>(R.id.tvTotalAmount).text)
        groups.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("စုစုပေါင်း: 400", confirm.findViewById<TextView>(R.id.tvTotalAmount).text)

        groups.findViewHolderForAdapterPosition(0)!!.itemView.performClick()   // edit the group in ClipboardDetailActivity
        val request = shadowOf(confirm).nextStartedActivityForResult.intent
        val detail = Robolectric.buildActivity(ClipboardDetailActivity::class.java, request).setup().get()
        val rows = detail.findViewById<RecyclerView>(R.id.rvDetailItems).apply { measure(0, 0); layout(0, 0, 1080, 5000) }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.etAmount).setText("250")
        assertEquals("Total: 450", detail.findViewById<TextView>(R.id.tvTotal).text)
        detail.findViewById<Button>(R.id.btnSave).performClick()
        shadowOf(confirm).receiveResult(request, android.app.Activity.RESULT_OK, shadowOf(detail).resultIntent)
        assertEquals("စုစုပေါင်း: 450", confirm.findViewById<TextView>(R.id.tvTotalAmount).text)

        confirm.findViewById<Button>(R.id.btnSave).performClick()
        TestBackend.waitUntil { confirm.isFinishing }
        val vouchers = TestBackend.get("get_vouchers.php?sub_user_id=5").getJSONArray("data")
        assertEquals(2, vouchers.length())
        assertEquals(450, vouchers.getJSONObject(0).getInt("total_amount") + vouchers.getJSONObject(1).getInt("total_amount") - 1500)
    }

    private fun Dialog.views(): List<View> = window!!.decorView.let { all(it) }
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun Dialog.button(text: String) = views().filterIsInstance<Button>().first { it.text == text }
}
