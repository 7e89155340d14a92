/*
 * Runs the ledger screen, its payout list, profit estimate and number detail against a seeded test
 * backend and checks the figures each one shows. Every test starts from the same two sub-users and
 * vouchers, signs in and launches the ledger, then waits for the winning number to appear. Compose
 * nodes are matched by exact text and polled with waitUntil, because loading finishes
 * asynchronously. Export and print are checked through the intent the activity fires and the bytes
 * written to a bonded Bluetooth socket.
 */
package com.bravotix

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import bravotix.backend.BackendStub
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

/** The ledger (AccountActivity → SettingsScreen → Payout / ProfitEstimator / NumberDetail) against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class LedgerTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())  // effects resume on the main thread, as in the app
    /**
     * The Robolectric application, which supplies the preferences, cache directory and system
     * services read by the tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStub
    private lateinit var scenario: ActivityScenario<AccountActivity>

    // Session 1 today, all sub-users: 57=500 (the winning number), 34=2000, 12=1300, 99=20; total 3820
    @Before fun start() {
        // Two sub-users, ids 5 and 6 in session 1, with one voucher each for today; the 10 and 80
        // on the first line reappear as the commission and compensation figures asserted below.
        backend = TestBackend.start("""
            sub 5 1 1 ko p 10 80 1
            sub 6 1 2 ma p 5 85 1
            voucher 5 1 today 09:00:00 57=500 12=300 99=20
            voucher 6 1 today 09:05:00 12=1000 34=2000
        """.trimIndent())
        TestBackend.signIn(app)
        CommissionActivity.staticCommissionList.clear()  // LedgerDataStore loads the sub-users only into an empty list
        scenario = ActivityScenario.launch(AccountActivity::class.java)
        // Setup is complete only once the session's winning number 57 has loaded.
        waitFor("မနက် : 57")
    }

    @After fun stop() { scenario.close(); backend.stop() }

    /**
     * Matches whole text only, so shown("12") does not count a node reading 1200.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fails the test with a timeout if the text has not appeared within 10 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * Lists, in semantics tree order, the texts of nodes reading exactly one of the four bet
     * numbers, so on-screen ordering can be compared with a list.
     */
    private fun numbers() = compose.onAllNodes(hasText("57") or hasText("34") or hasText("12") or hasText("99"))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
    /**
     * 3820 is 500+300+20 from the first voucher plus 1000+2000 from the second, so the wait ends
     * only when every bet is loaded.
     */
    private fun openPayout() { compose.onNodeWithText("ပေးဆပ်ရန်").performClick(); waitFor("စုစုပေါင်း: 3820") }

    @Test fun ledgerShowsTheSessionAndOpensPayoutProfitEstimateAndNumberDetail() {
        listOf("နေ့စွဲ : ${fmtDate(LocalDate.now().toString())} (မနက်)", "ညနေ : 03", "ကော်မရှင် : 10 %", "လျော်ကြေး : 80 ဆ").forEach { assertTrue(it, shown(it)) }

        // number detail straight from this page: each sub-user who bet on 12, none for 45
        compose.onNode(hasSetTextAction()).performTextInput("12")
        // Both sub-users bet on 12, so the detail view should list each of them with their own
        // amount.
        compose.onNodeWithText("ကြည့်မည်").performClick()
        waitFor("ko")
        listOf("300", "ma", "1000").forEach { assertTrue(it, shown(it)) }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("45")
        compose.onNodeWithText("ကြည့်မည်").performClick()
        // waitUntil throws on timeout, so a failed run proves that neither name appeared within 2
        // seconds for a number nobody bet on.
        assertTrue(runCatching { compose.waitUntil(2_000) { shown("ko") || shown("ma") } }.isFailure)
        compose.onNodeWithContentDescription("Back").performClick()

        openPayout()
        // 57 leads because it won; the rest fall by amount: 2000, 1300, 20.
        assertEquals(listOf("57", "34", "12", "99"), numbers())  // winning number first, then by amount
        assertTrue(shown("1300"))  // 12 summed over both sub-users
        compose.onNodeWithContentDescription("Toggle Sort").performClick()
        // The winning number still leads, and the remaining numbers follow in ascending order.
        assertEquals(listOf("57", "12", "34", "99"), numbers())  // by number
        // The filter keeps only the numbers that contain a 9, which here is just 99.
        compose.onNode(hasSetTextAction()).performTextInput("9")
        assertEquals(listOf("99"), numbers())
        assertTrue(shown("စုစုပေါင်း: 20") && shown("အကွက်ရေ: 1"))
        compose.onNodeWithContentDescription("Back").performClick()

        // commission 10% of 3820 = 382, net 3438; each number: 3438 - amount x 80
        compose.onNodeWithText("ခန့်မှန်းအမြတ်/အရှုံး").performClick()
        // For 99: 3438 - 20 x 80 = 1838, the only positive row.
        waitFor("အမြတ် = 1838")
        // The loss total is the sum of the three negative rows: -156562 - 100562 - 36562 =
        // -293686. The 1838 profit is not netted against it.
        listOf("-156562", "-100562", "-36562", "1838", "အရှုံး = -293686").forEach { assertTrue(it, shown(it)) }
        compose.onNodeWithContentDescription("Back").performClick()

        compose.onNode(hasSetTextAction()).performTextReplacement("12")
        compose.onNodeWithText("ကြည့်မည်").performClick()
        waitFor("ko")
        assertEquals(1, compose.onAllNodesWithText("300").fetchSemanticsNodes().size)  // loaded again, not added twice
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("မနက် : 57")
    }

    @Test fun exportsThePayoutAsAPdfSharedToMessenger() {
        openPayout()
        compose.onNodeWithContentDescription("Export as PDF").performClick()
        // Read as ASCII only to find the PDF header and a single-page count in the raw bytes.
        val pdf = File(app.cacheDir, "payout.pdf").readText(Charsets.US_ASCII)
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("/Count 1 "))
        lateinit var sent: Intent
        // nextStartedActivity has to be read on the activity itself, so the intent is captured
        // inside onActivity.
        scenario.onActivity { sent = shadowOf(it).nextStartedActivity }
        assertEquals(listOf(Intent.ACTION_SEND, "application/pdf", "com.facebook.orca"), listOf(sent.action, sent.type, sent.`package`))
        val stream = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
        // The file is shared through the app's FileProvider authority rather than as a raw file
        // path.
        assertTrue(stream, stream.startsWith("content://com.bravotix.fileprovider/"))
    }

    @Test fun printsToThePairedPrinterOrSaysWhyNot() {
        openPayout()
        val print = compose.onNodeWithContentDescription("Print Payout")
        print.performClick()
        // The first click happens before BLUETOOTH_CONNECT is granted, so printing stops at the
        // permission check.
        assertEquals("Bluetooth ခွင့်ပြုချက် မရှိပါ", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        print.performClick()
        // With permission but no bonded devices, printing stops at the printer lookup.
        assertEquals("ချိတ်ဆက်ထားသော Printer မရှိပါ", ShadowToast.getTextOfLatestToast())

        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        // Registers one bonded device on the shadow adapter; the app is expected to print to it.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setBondedDevices(setOf(printer))
        print.performClick()
        // Printing runs asynchronously, so the test polls for the success toast rather than
        // asserting right after the click.
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "ပရင့်ထုတ်ပြီးပါပြီ" }
        // The shadow socket for this device and UUID records what the app wrote; reading its sink
        // recovers the printed bytes.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        val printed = String(sink.readNBytes(sink.available()), Charsets.UTF_8)
        // Unlike the screen, the printout orders the numbers purely by amount, with no winning
        // number first.
        listOf("34 = 2000\n12 = 1300\n57 = 500\n99 = 20", "အကွက်ရေ: 4", "စုစုပေါင်း: 3820").forEach { assertTrue(printed, printed.contains(it)) }
    }
}
