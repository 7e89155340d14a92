/*
 * Opens the summary, a sub-user's range summary and the agent's own account against seeded
 * vouchers, and waits for the computed figures to appear. Each test may start its own backend and
 * scenario, so both are nullable and stop() closes whatever was opened. The launch helper builds
 * the intent and applies any extras before it starts the activity.
 */
package com.bravotix

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import bravotix.backend.BackendStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Summary, a sub-user's week (RangeSummary) and the agent's week (MyAccount) against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")  // tall enough for a week of rows
class SummaryScreensTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())  // effects resume on the main thread, as in the app
    private val app = RuntimeEnvironment.getApplication()
    private var backend: BackendStub? = null
    private var scenario: ActivityScenario<*>? = null

    @After fun stop() { scenario?.close(); backend?.stop() }

    // ko: sales 820, commission 82, net 738, wins 500 on 57 (x80 = 40000), P/L -39262; ma: sales 3000, commission 150, P/L 2850
    private fun startWithVouchers() {
        // The same two sub-users and vouchers as the ledger tests, so the totals can be traced
        // from the comment above.
        backend = TestBackend.start("""
            sub 5 1 1 ko p 10 80 1
            sub 6 1 2 ma p 5 85 1
            voucher 5 1 today 09:00:00 57=500 12=300 99=20
            voucher 6 1 today 09:05:00 12=1000 34=2000
        """.trimIndent())
        TestBackend.signIn(app)
    }

    private fun launch(cls: Class<out Activity>, extras: Intent.() -> Unit = {}) {
        // Replaces the stored scenario, so a test that launches twice must close the first one
        // itself.
        scenario = ActivityScenario.launch<Activity>(Intent(app, cls).apply(extras))
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    @Test fun summaryListsEachSubUserAndTheTotals() {
        startWithVouchers()
        launch(SummaryActivity::class.java)
        // ko's profit or loss is the last figure computed, so the wait covers the whole load.
        waitFor("-39,262")
        // Totals: sales 820 + 3000 = 3,820, commission 82 + 150 = 232, net 3,588, and 3,588 -
        // 40,000 of wins gives -36,412.
        listOf("ko", "ma", "2,850", "57", "3,820", "232", "3,588", "40,000", "-36,412").forEach { assertTrue(it, shown(it)) }
    }

    @Test fun rangeSummaryShowsTheSubUsersWeekAndCopiesIt() {
        startWithVouchers()
        // The screen reads the sub-user id and name from these extras.
        launch(RangeSummaryActivity::class.java) { putExtra("sub_user_id", 5); putExtra("sub_user_name", "ko") }
        waitFor("-39,262")
        compose.onNodeWithContentDescription("Copy").performClick()
        val copied = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied text repeats ko's morning loss and an evening result of zero, alongside the
        // total.
        listOf("👤 အကောင့် – ko", "မနက် [57]: -39,262 Ks", "ညနေ [03]: +0 Ks", "📉 စုစုပေါင်း: -39,262 Ks").forEach { assertTrue(copied, copied.contains(it)) }
    }

    @Test fun myAccountShowsTheAgentsWeek() {
        startWithVouchers()
        launch(MyAccountActivity::class.java)
        // The agent's own 10% commission applies to all 3,820 of sales, which gives 382 rather
        // than the 232 summed over the sub-users.
        waitFor("( ရောင်းကြေး ) 3,820 ကျပ်")
        assertTrue(shown("( ကော်မရှင်ခ ) 382 ကျပ်"))
        assertTrue(shown("3,820\n0") && shown("382\n0"))  // today's morning and evening sales and commission
    }

    @Test fun noDataShowsTheErrorState() {
        backend = TestBackend.start()  // seed.txt: no sub-users
        TestBackend.signIn(app)
        launch(SummaryActivity::class.java)
        waitFor("ဒေတာ မရနိုင်ပါ")
        // Set to null so @After does not stop the same backend a second time.
        backend!!.stop(); backend = null
        // Closed here because launch replaces the scenario, and @After would otherwise close only
        // the second one.
        scenario!!.close()
        launch(RangeSummaryActivity::class.java)
        // With the backend stopped, the range summary has to show the same error state.
        waitFor("ဒေတာ မရနိုင်ပါ")
    }
}
