/*
 * Exercises the Compose keypad screen through ActivityScenario, against a BackendStub seeded with
 * sub-user 5 and one voucher, with the seed agent signed in. Each test launches the keypad with
 * the extras it expects and taps keys by their text. It then checks the total shown on screen and
 * reads what the backend stored through its GET endpoints. Closed numbers are checked through the
 * activity's own checkForClosedNumbers once the backend lists have loaded. The last test calls
 * expandToEntries directly to pin down how each keyword turns the typed digits into two-digit
 * numbers.
 */
package com.bravotix.keypad

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import bravotix.backend.BackendStub
import com.bravotix.TestBackend
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class KeypadActivityTest {
    /**
     * An empty compose rule starts no activity of its own; it finds the Compose content of
     * whatever activity the scenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStub
    /**
     * Kept so that the next launch, and tearDown, can close the previous activity before another
     * one starts.
     */
    private var scenario: ActivityScenario<KeypadActivity>? = null

    @Before fun setUp() {
        backend = TestBackend.start("sub 5 1 1 maung pw 10 80 1\nvoucher 5 1 today 09:00:00 77=10") // seed.txt: closed 11 22 33, front 9
        TestBackend.signIn(context)
    }

    @After fun tearDown() { scenario?.close(); backend.stop() }

    /** Opens the keypad as SubUserAdapter's add button does. */
    private fun launch(extra: Intent.() -> Unit = {}): KeypadActivity {
        scenario?.close()
        val intent = Intent(context, KeypadActivity::class.java).putExtra("sub_user_id", 5).putExtra("sub_user_name", "maung")
            .putExtra("parent_user_id", 1).putExtra("session_id", 1).putExtra("session_name", "မနက်").apply(extra)
        // onActivity runs its block before launch returns, so activity is set by the time it is
        // returned.
        lateinit var activity: KeypadActivity
        scenario = ActivityScenario.launch<KeypadActivity>(intent).onActivity { activity = it }
        return activity
    }

    // The keys come last on the screen, after list rows and fields showing the same text.
    private fun tap(vararg keys: String) = keys.forEach { compose.onAllNodesWithText(it).onLast().performClick() }

    /**
     * Each backend reply used here wraps its rows in a data array.
     */
    private fun get(path: String) = TestBackend.get(path).getJSONArray("data")

    /**
     * Turns a voucher's stored items into "number=amount" strings, in backend order, so a whole
     * voucher can be compared in one assertion.
     */
    private fun items(voucherId: Int): List<String> =
        get("get_voucher_details.php?voucher_id=$voucherId").let { a -> (0 until a.length()).map { a.getJSONObject(it).let { o -> "${o.getString("number")}=${o.getInt("amount")}" } } }

    /**
     * Returns the last row of a reply; an empty array gives index -1, which throws.
     */
    private fun JSONArray.last() = getJSONObject(length() - 1)

    /**
     * 12 at 100 is one bet; 34 R 50 adds 34 and 43 at 50 each; 56 at 9 adds 9. That gives 100 + 50
     * + 50 + 9 = 209. A long press on 56 removes it, leaving 200.
     */
    @Test fun typedBetsAreSavedAsAVoucher() {
        launch()
        tap("1", "2", "1", "0", "0", "OK", "3", "4", "R", "5", "0", "OK", "5", "6", "9", "OK")
        compose.onNodeWithText("စုစုပေါင်း = 209").assertExists()
        compose.onNodeWithText("56").performTouchInput { longClick() }
        compose.onNodeWithText("စုစုပေါင်း = 200").assertExists()
        tap("Submit")
        // The seeded voucher takes #1, so the submitted one is reported as Voucher #2.
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("Voucher #2") == true }
        val vouchers = get("get_vouchers.php?sub_user_id=5&session_id=1") // listed oldest first: the seeded 09:00 one may come after it
        // The newest voucher is the one with the highest id, whatever order the list arrives in.
        val voucher = (0 until vouchers.length()).map { vouchers.getJSONObject(it) }.maxBy { it.getInt("id") }
        assertEquals(200, voucher.getInt("total_amount"))
        assertEquals(listOf("12=100", "34=50", "43=50"), items(voucher.getInt("id")))
    }

    @Test fun closedNumbersShowTheDialog() {
        val activity = launch()
        // Polls until both probes come back closed, so the closed lists are known before any key
        // is tapped.
        TestBackend.waitUntil { // closed 11 and front digit 9 fetched for today and session 1
            var both = false
            activity.checkForClosedNumbers(listOf("11" to 1, "95" to 1), false) { closed, _, _ -> both = closed.size == 2 }
            both
        }
        tap("1", "9", "R", "1", "0", "0", "OK") // 19 open, 91 closed: Cancel / Continue
        compose.onNodeWithText("91 = 100").assertExists()
        // Continue keeps only the open 19 at 100, so the total becomes 100 rather than 200.
        tap("Continue")
        compose.onNodeWithText("စုစုပေါင်း = 100").assertExists()
        tap("1", "1", "5", "0", "OK") // only 11, closed: Copy / Close
        // Copy puts the closed bet's text on the clipboard and adds nothing: the total stays at
        // 100 and the dialog is gone.
        tap("Copy")
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("11 = 50", clip.getItemAt(0).text.toString())
        compose.onNodeWithText("စုစုပေါင်း = 100").assertExists()
        compose.onNodeWithText("Closed numbers").assertDoesNotExist()
    }

    /**
     * An add-to-voucher launch appends to the seeded voucher and finishes. Once the account is
     * flagged inactive, a submit is refused with a toast and no voucher is created.
     */
    @Test fun addToVoucherAndInactiveAccount() {
        // No other voucher exists yet, so the last one listed for sub-user 5 is the seeded one.
        val voucherId = get("get_vouchers.php?sub_user_id=5").last().getInt("id")
        val activity = launch { putExtra("is_add_to_voucher", true).putExtra("voucher_id", voucherId) }
        tap("5", "6", "2", "0", "OK", "Submit")
        TestBackend.waitUntil { activity.isFinishing }
        // The new item follows the existing 77=10 in the stored voucher.
        assertEquals(listOf("77=10", "56=20"), items(voucherId))

        // commit writes synchronously, so the next launch reads the inactive flag.
        context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        launch()
        tap("5", "6", "2", "0", "OK", "Submit")
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        // Still only the seeded voucher, so the refused submit stored nothing.
        assertEquals(1, get("get_vouchers.php?sub_user_id=5").length())
    }

    @Test fun keywordsExpand() {
        launch()
        tap("▼", "ထိပ်", "4", "1", "0", "OK") // picked from the keyword list: 40..49
        // Ten numbers at 10 each make 100.
        compose.onNodeWithText("စုစုပေါင်း = 100").assertExists()
        tap("▼", "စုံရှေ့နောက်", "4", "1", "0", "OK") // 04 40 24 42 44 64 46 84 48: the double once
        // Nine more numbers at 10 each add 90, making 190.
        compose.onNodeWithText("စုစုပေါင်း = 190").assertExists()

        // Adds "=amount" only where an amount differs from 10, so the default amount stays short
        // in the expected strings.
        fun nums(n: String, kw: String?, amount: Int = 10, rev: Int = 0, isReverse: Boolean = false, slash: Boolean = false) =
            expandToEntries(n, kw, amount, rev, isReverse, slash).joinToString(" ") { if (it.second == 10) it.first else "${it.first}=${it.second}" }
        assertEquals("12", nums("12", null))
        assertEquals("12 21", nums("12", null, isReverse = true))
        // With amount 100, rev 50, isReverse and slash all set, 12 keeps 100 while the reversed 21
        // takes 50.
        assertEquals("12=100 21=50", nums("12", null, 100, 50, true, true))
        // A zero amount, a single digit with no keyword, and a digit keyword given no digits all
        // expand to nothing.
        assertEquals("", nums("12", null, 0) + nums("1", null) + nums("", "ထိပ်"))
        assertEquals("30 31 32 33 34 35 36 37 38 39", nums("3", "ထိပ်"))
        assertEquals("03 13 23 33 43 53 63 73 83 93", nums("3", "နောက်"))
        assertEquals(19, expandToEntries("3", "အပါ", 10, 0, false, false).size)
        // With 123, this keyword pairs distinct digits in both orders and leaves out the doubles;
        // the next keyword adds the doubles as well.
        assertEquals("12 13 21 23 31 32", nums("123", "ခွေ"))
        assertEquals("11 12 21 22", nums("12", "ခွေပူး"))
        // The digits on each side of the slash are paired both ways: 1 and 2 each with 3.
        assertEquals("13 31 23 32", nums("12/3", "အကပ်"))
        assertEquals("05 14 23 32 41 50 69 78 87 96", nums("5", "ဘရိတ်"))
        assertEquals("13 31 33 53 35 73 37 93 39", nums("3", "မရှေ့နောက်"))
        assertEquals("02 20 22 42 24 62 26 82 28", nums("2", "စုံရှေ့နောက်"))
        assertEquals("00 11 22 33 44 55 66 77 88 99", nums("", "အပူးစုံ"))
        assertEquals(listOf(20, 25, 10, 10), listOf("ညီကို", "မမ", "ပါဝါ", "နက္ခတ်").map { expandToEntries("", it, 10, 0, false, false).size })
        // An unknown keyword leaves the typed number unchanged.
        assertEquals("45", nums("45", "unknown"))
    }
}
