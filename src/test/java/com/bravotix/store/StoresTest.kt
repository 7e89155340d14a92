/*
 * Tests the app's object stores against a BackendStub seeded with a second sales time, two
 * sub-users of agent 1 and three vouchers dated today. Many stores keep in-memory caches that
 * outlive a test in the same process, so setUp clears them and sets AppState.appContext before
 * each test. reload() resets a store's loaded flag so that its next call reads SharedPreferences
 * again, as after a restart. Several tests stop the backend partway through to show which answers
 * then come from a cache and which come back empty.
 */
package com.bravotix.store

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import bravotix.backend.BackendStub
import com.bravotix.CommissionActivity
import com.bravotix.SalesTime
import com.bravotix.TestBackend
import com.bravotix.ledger.AppState
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val today = LocalDate.now().toString()
    /**
     * The same UserPrefs file that TestBackend.signIn writes.
     */
    private val userPrefs get() = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
    private lateinit var backend: BackendStub

    @Before fun setUp() {
        // Session 1 holds alice's 57=1000 and 12=500 and bob's 57=200 and 34=300; session 2 holds
        // bob's 03=400. The ledger and account tests sum these figures.
        backend = TestBackend.start("""
            time 2 ညနေ ညနေ-16:30 15 90
            sub 5 1 1 alice pw 10 80 1
            sub 6 1 2 bob pw 5 90 1
            voucher 5 1 today 09:00:00 57=1000 12=500
            voucher 6 1 today 09:10:00 57=200 34=300
            voucher 6 2 today 15:00:00 03=400
        """.trimIndent())
        // Without clearing, one test's fetched sales times, ledger totals or commissions would
        // feed the next test.
        SalesTimeStore.clearCache(); LedgerDataStore.clearCache(); CommissionActivity.staticCommissionList.clear()
        // The stores read their SharedPreferences through this context; one test sets it to null
        // to show what they do before it exists.
        AppState.appContext = ctx
    }

    // CommissionStore.save writes Compose state (AppState.refreshKey): run what that queued on the main looper
    @After fun tearDown() { backend.stop(); shadowOf(Looper.getMainLooper()).idle() }

    /** Makes an object store read its SharedPreferences again, as after a restart. */
    private fun reload(store: Any) = store.javaClass.getDeclaredField("loaded").apply { isAccessible = true }.set(null, false)

    @Test fun sellerPrefs() {
        SellerPrefs.setSelectedDate(ctx, "2024-01-02")
        userPrefs.edit().putString("SELECTED_DATE", today).commit()
        assertEquals(today, SellerPrefs.getSelectedDate(ctx))           // UserPrefs first
        userPrefs.edit().remove("SELECTED_DATE").commit()
        assertEquals("2024-01-02", SellerPrefs.getSelectedDate(ctx))    // then its own
        SellerPrefs.setSelectedDate(ctx, today)
        // no sales times known: results in its own per-date map, default rates
        SellerPrefs.setMorningResult(ctx, "12")
        assertEquals("12" to "", SellerPrefs.getMorningResult(ctx) to SellerPrefs.getEveningResult(ctx))
        assertEquals(10f to 80, SellerPrefs.getCommissionRate(ctx) to SellerPrefs.getCompensationRate(ctx))
        // with the backend's sales times: results through WinningNumberStore, rates of the current session
        SalesTimeStore.fetchSalesTimesFromBackend(ctx)
        assertEquals("57" to "03", SellerPrefs.getMorningResult(ctx) to SellerPrefs.getEveningResult(ctx))
        SellerPrefs.setCurrentSalesTimeId(ctx, "2")
        // Setting the current sales time also writes SELECTED_SESSION_ID into UserPrefs as an Int.
        assertEquals("2" to 2, SellerPrefs.getCurrentSalesTimeId(ctx) to userPrefs.getInt("SELECTED_SESSION_ID", 0))
        assertEquals(15f to 90, SellerPrefs.getCommissionRate(ctx) to SellerPrefs.getCompensationRate(ctx))
        userPrefs.edit().putInt("SELECTED_SESSION_ID", 1).commit()
        // The getter reads that UserPrefs value back, so changing UserPrefs alone changes its
        // answer.
        assertEquals("1", SellerPrefs.getCurrentSalesTimeId(ctx))
    }

    @Test fun salesTimeStore() {
        val times = SalesTimeStore.fetchSalesTimesFromBackend(ctx)
        // Session 1 from seed.txt and session 2 from setUp, with their commission and compensation
        // rates.
        assertEquals(listOf(SalesTime("1", "မနက်-12:01", 10.0, 80), SalesTime("2", "ညနေ-16:30", 15.0, 90)), times)
        backend.stop()
        assertEquals(times, SalesTimeStore.fetchSalesTimesFromBackend(ctx))   // backend down: the cache
        SalesTimeStore.saveSalesTimes(ctx, times)
        SalesTimeStore.addSalesTime(ctx, SalesTime("3", "x", 5.0, 70))
        SalesTimeStore.deleteSalesTime(ctx, "1")
        SalesTimeStore.clearCache()
        // After the stored list is changed and the memory cache is cleared, the backend being down
        // leaves the stored list as the answer: 1 deleted, 3 added.
        assertEquals(listOf("2", "3"), SalesTimeStore.fetchSalesTimesFromBackend(ctx).map { it.id }) // then the stored list
    }

    @Test fun winningNumberStore() {
        val other = "2024-01-02"
        // Local values are written first: for today the server's 57 replaces 99, while the other
        // date, unknown to the server, keeps its local 44.
        WinningNumberStore.saveWinningNumber(ctx, today, "1", "99")
        WinningNumberStore.saveWinningNumber(ctx, other, "1", "44")
        assertEquals("57", WinningNumberStore.getWinningNumber(ctx, today, "1"))   // server first, and cached
        assertEquals("03", WinningNumberStore.getWinningNumber(ctx, today, "2"))
        assertEquals("44", WinningNumberStore.getWinningNumber(ctx, other, "1"))   // server has none: cache
        backend.stop()
        assertEquals("57", WinningNumberStore.getWinningNumber(ctx, today, "1"))   // server down: cache
        WinningNumberStore.deleteWinningNumber(ctx, today, "1")
        // Deleting leaves an empty string, and with the backend down nothing refills it.
        assertEquals("", WinningNumberStore.getWinningNumber(ctx, today, "1"))
        // The map is keyed by date, then by session, and now holds the 03 cached from the server
        // for session 2.
        assertEquals(mapOf(today to mapOf("2" to "03"), other to mapOf("1" to "44")), WinningNumberStore.getAllWinningNumbers(ctx))
        WinningNumberStore.clearAll(ctx)
        assertEquals(emptyMap<String, Any>(), WinningNumberStore.getAllWinningNumbers(ctx))
    }

    @Test fun commissionStore() {
        TestBackend.signIn(ctx)   // selected date today, session 1
        CommissionStore.clearAll(ctx)
        CommissionStore.addSubmission("c1", listOf("12" to 100, "12" to 200, "34" to 50), 0, today, "1")
        CommissionStore.addSubmission("c2", listOf("12" to 5), 0, today, "1")
        CommissionStore.addSubmission("c2", listOf("99" to 7), 0, "2024-01-02", "2")
        // Repeated numbers within one submission are merged: 100 + 200 = 300 for 12, for a total
        // of 350.
        assertEquals(listOf("12" to 300, "34" to 50) to 350, CommissionStore.getSubmissions("c1")[0].let { it.items to it.total })
        // Sums c1 and c2 for today's session 1, so 12 has 300 + 5 = 305; c2's submission for the
        // other date is left out.
        assertEquals(listOf("12" to 305, "34" to 50), CommissionStore.getAllEntriesForDateAndTime(ctx, today, "1"))
        assertEquals(listOf("12" to 305, "34" to 50), CommissionStore.getAggregatedAllCommissionsForTime("1"))
        // 305 + 50 = 355.
        assertEquals(355, CommissionStore.getTotalForTime("1"))
        // Without a date and a session, only c2's submission for today's session 1 is counted, the
        // selection that signIn made.
        assertEquals(listOf("12" to 5), CommissionStore.getAggregatedNumbers("c2"))
        assertEquals(listOf("99" to 7), CommissionStore.getAggregatedNumbers("c2", "2024-01-02", "2"))
        // Changes item 34 of submission 0 to number 12 at 10, which merges into 12: 300 + 10 =
        // 310.
        CommissionStore.updateSubmissionItem("c1", 0, "34", "12", 10)
        assertEquals(listOf("12" to 310) to 310, CommissionStore.getSubmissions("c1")[0].let { it.items to it.total })
        CommissionStore.deleteSubmissionItem("c1", 0, "12")      // last item: the submission goes
        CommissionStore.deleteSubmission("c2", 0)
        // After a reload only c2's other-date submission is left, so the deletes reached
        // SharedPreferences.
        reload(CommissionStore)
        assertEquals(listOf(listOf("99" to 7)), CommissionStore.getAllSubmissions().map { it.items })
        CommissionStore.deleteAllForCommission("c2")
        assertEquals(0, CommissionStore.getAllSubmissions().size)
    }

    @Test fun debtStore() {
        DebtStore.clearAll(ctx)
        DebtStore.addDebt("c1", today, "1", "payable", 100)
        DebtStore.addDebt("c1", today, "1", "receivable", 30)
        DebtStore.addDebt("c1", today, "2", "payable", 5)
        // Payable 100 + 5 across both sessions, and receivable 30.
        assertEquals(105 to 30, DebtStore.getTotals("c1"))
        // Clearing debt 0, the payable 100, removes it from the totals, leaving 5 to 30.
        DebtStore.clearDebt("c1", 0)
        assertEquals(5 to 30, DebtStore.getTotals("c1"))
        // Stored JSON written directly; the second entry has no isCleared and counts as not
        // cleared.
        ctx.getSharedPreferences("debt_store", Context.MODE_PRIVATE).edit().putString("debts", """{"c9":[
            {"date":"$today","timeOfDay":"1","type":"payable","amount":70,"isCleared":true},
            {"date":"$today","timeOfDay":"1","type":"receivable","amount":20}]}""").commit()
        reload(DebtStore)
        assertEquals(0 to 20, DebtStore.getTotals("c9"))          // cleared entries left out
        assertEquals(2, DebtStore.getDebts("c9").size)
    }

    /**
     * Data already stored must survive store calls made while AppState.appContext is still null.
     */
    @Test fun storesCalledBeforeTheAppContextLoadOnceItIsSet() {
        DebtStore.clearAll(ctx); CommissionStore.clearAll(ctx)   // nothing in memory, as in a new process
        ctx.getSharedPreferences("debt_store", Context.MODE_PRIVATE).edit().putString("debts",
            """{"c1":[{"date":"$today","timeOfDay":"1","type":"payable","amount":100}]}""").commit()
        ctx.getSharedPreferences("commission_store", Context.MODE_PRIVATE).edit().putString("submissions",
            """{"c1":[{"date":"$today","timeOfDay":"1","total":5,"items":[{"n":"12","a":5}]}]}""").commit()
        reload(DebtStore); reload(CommissionStore)
        AppState.appContext = null                                // early start-up: nothing to read yet
        // With no context the stores answer empty and load nothing.
        assertEquals(0 to 0, DebtStore.getTotals("c1"))
        assertEquals(0, CommissionStore.getAllSubmissions().size)
        AppState.appContext = ctx
        // Adding now loads the stored entries first, so the saved data keeps the old entries
        // beside the new ones.
        DebtStore.addDebt("c1", today, "1", "receivable", 30)
        CommissionStore.addSubmission("c1", listOf("34" to 7), 0, today, "1")
        reload(DebtStore); reload(CommissionStore)                // what was saved: the stored entries kept
        assertEquals(100 to 30, DebtStore.getTotals("c1"))
        assertEquals(listOf(5, 7), CommissionStore.getSubmissions("c1").map { it.total })
    }

    @Test fun ledgerDataStore() {
        TestBackend.signIn(ctx)
        // 57 is 1000 from alice plus 200 from bob.
        val morning = mapOf("57" to 1200, "12" to 500, "34" to 300)   // all sub-users summed
        assertEquals(morning, LedgerDataStore.fetchAggregatedNumbers(ctx, today, 1))
        assertEquals(mapOf("03" to 400), LedgerDataStore.fetchAggregatedNumbers(ctx, today, 2))
        backend.stop()
        assertEquals(morning, LedgerDataStore.fetchAggregatedNumbers(ctx, today, 1))  // cached per date/session
        // Clearing one date and session drops only that cache entry; with the backend down, the
        // next fetch returns an empty map.
        LedgerDataStore.clearCacheForDate(today, 1)
        assertEquals(emptyMap<String, Int>(), LedgerDataStore.fetchAggregatedNumbers(ctx, today, 1))
    }

    @Test fun ledgerDataStoreCachesNoTotalsOfAFailedFetch() {
        TestBackend.signIn(ctx)
        // Each failing fetch runs against its own HttpServer, stops it at once, then points the
        // property back at the BackendStub.
        fun failing(status: Int, body: String, sessionId: Int) = TestBackend.faulty(status, body).run {
            LedgerDataStore.fetchAggregatedNumbers(ctx, today, sessionId).also { stop(0); System.setProperty("bravotix.backend", backend.baseUrl()) }
        }
        assertEquals(emptyMap<String, Int>(), failing(500, "", 1))    // the sub-user list fails to load
        // The fetch that follows must reach the backend again and return the full totals, showing
        // that the failure left nothing cached.
        assertEquals(mapOf("57" to 1200, "12" to 500, "34" to 300), LedgerDataStore.fetchAggregatedNumbers(ctx, today, 1))
        assertEquals(emptyMap<String, Int>(), failing(200, "busy", 2))  // a sub-user's numbers fail to load
        assertEquals(mapOf("03" to 400), LedgerDataStore.fetchAggregatedNumbers(ctx, today, 2))
    }

    @Test fun accountDataStore() {
        // alice: 1000 + 500 = 1500 sold, 10% commission = 150, net 1350; 57 played for 1000 pays
        // 1000 × 80 = 80000; 1350 − 80000 = −78650. bob: 500, 25, 475, then 200 × 90 = 18000,
        // giving −17525.
        val rows = AccountDataStore.fetchAccountSummary(ctx, "1", today, today, "1", 1)
        assertEquals(listOf(
            AccountDataStore.AccountSummary(5, "alice", 10, 1500, 150, 1350, "57", 1000, 80000, 80, -78650),
            AccountDataStore.AccountSummary(6, "bob", 5, 500, 25, 475, "57", 200, 18000, 90, -17525)), rows)
        backend.stop()
        // With the backend down the summary is empty; it is not served from a cache.
        assertEquals(0, AccountDataStore.fetchAccountSummary(ctx, "1", today, today, "1", 1).size)
    }
}
