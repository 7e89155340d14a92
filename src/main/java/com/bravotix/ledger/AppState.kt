/*
 * Exposes the ledger's data by reading static stores and preferences each time a property is
 * accessed, so nothing is cached between reads. Most getters go through requireCtx, which throws
 * IllegalStateException until the companion's appContext has been set. refreshKey is Compose state
 * that notifyDataChanged increments, so any composable reading it recomposes and fetches fresh
 * values.
 */
package com.bravotix.ledger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bravotix.CommissionActivity
import com.bravotix.SalesTime
import com.bravotix.store.CommissionStore
import com.bravotix.store.LedgerDataStore
import com.bravotix.store.SalesTimeStore
import com.bravotix.store.SellerPrefs
import org.json.JSONException

/**
 * The app's central state
 */
class AppState {

    /**
     * Shared by every AppState instance, and it must be assigned before any property that needs a
     * Context is read.
     */
    companion object {
        @JvmStatic
        var appContext: Context? = null
    }

    // Bumped to trigger recomposition
    var refreshKey by mutableStateOf(0)
        /**
         * The private setter means only notifyDataChanged can change the key.
         */
        private set

    fun notifyDataChanged() {
        refreshKey++
    }

    val winningNumber = WinningNumber()
    val settings = Settings()
    val storage = Storage()
    val brokers: List<Broker> = listOf(Broker("A"), Broker("B"))

    // ---------------------------
    // Helper lists
    // ---------------------------
    val allLists: List<ListEntry>
        get() {
            // Builds one entry per submission of each commission, rebuilt on every access;
            // totalAmount sums the second value of each item pair, so items ("12",50) and
            // ("34",30) give 80.
            val out = mutableListOf<ListEntry>()
            CommissionActivity.staticCommissionList.forEach { c ->
                val submissions = CommissionStore.getSubmissions(c.commissionId)
                submissions.forEach { s ->
                    out += ListEntry(
                        customerId   = c.commissionId,
                        customerName = c.name,
                        date         = s.date,
                        time         = s.timeOfDay,
                        totalAmount  = s.items.sumOf { it.second },
                        items        = s.items
                    )
                }
            }
            return out
        }

    /**
     * Every customer is built with a commission of 0f, whatever the stored commission holds.
     */
    val customers: List<Customer>
        get() = CommissionActivity.staticCommissionList.map { c ->
            Customer(c.commissionId, c.name, 0f)
        }

    // ---------------------------
    // External helpers
    // ---------------------------
    fun assignToBroker(broker: Broker, data: List<Pair<String, Int>>) {
    }

    private fun requireCtx(): Context =
        appContext ?: throw IllegalStateException("AppState.appContext not set")

    // ---------------------------
    // Inner classes
    // ---------------------------
    inner class Settings {
        val commissionRate: Int
            get() {
                val times = SalesTimeStore.getSalesTimes(requireCtx())
                // Matches the sales time whose id equals currentTime, falling back to 10 if no
                // match exists or its commission is null.
                return times.find { it.id == currentTime }?.commission?.toInt() ?: 10
            }

        /** Compensation rate (the payout multiplier) */
        val compensationRate: Float   // e.g. 80f = 80 times
            get() {
                val times = SalesTimeStore.getSalesTimes(requireCtx())
                // Uses the same lookup as commissionRate, falling back to 80f.
                return times.find { it.id == currentTime }?.multiplier?.toFloat() ?: 80f
            }
    }

    inner class Storage {
        fun loadBreakAmount(): Int = 0
        fun saveBreakAmount(value: Int) {}
    }

    inner class WinningNumber {
        val morning: String
            /**
             * Reads the stored result on each access and is declared to throw JSONException.
             */
            @Throws(JSONException::class)
            get() = SellerPrefs.getMorningResult(requireCtx())
        val evening: String
            @Throws(JSONException::class)
            get() = SellerPrefs.getEveningResult(requireCtx())
    }

    // ---------------------------
    // In-app helpers
    // ---------------------------
    val currentDateString: String
        get() = SellerPrefs.getSelectedDate(requireCtx())

    val currentTime: String
        get() = SellerPrefs.getCurrentSalesTimeId(requireCtx())

    /** Map { number → total bet } */
    val aggregatedNumbersForToday: Map<String, Int>
        get() {
            val ctx = requireCtx()
            // A session id that doesn't parse as a number becomes session 0, so "3" gives 3 but
            // "eve" gives 0.
            val session = currentTime.toIntOrNull() ?: 0
            return LedgerDataStore.fetchAggregatedNumbers(ctx, currentDateString, session)
        }

    val submittedTotalsForToday: Map<String, Int>
        get() = emptyMap()
}
