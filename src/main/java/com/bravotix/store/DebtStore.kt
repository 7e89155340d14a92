/*
 * Keeps debt entries per commission id in one in-memory map and mirrors it to private shared
 * preferences as a single JSON string. Every public call except clearAll first runs ensureLoaded,
 * and each change then rewrites the whole map through save. Both steps need AppState.appContext;
 * until it is set, nothing is read from or written to storage.
 */
package com.bravotix.store

import android.content.Context
import android.content.SharedPreferences
import com.bravotix.ledger.AppState
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object DebtStore {
    /**
     * getTotals matches type only against "payable" and "receivable"; isCleared is false for new
     * entries and for stored ones that lack it.
     */
    data class DebtEntry(
        val date: String,
        val timeOfDay: String,
        val type: String,
        val amount: Int,
        val isCleared: Boolean = false
    )

    private val debts: MutableMap<String, MutableList<DebtEntry>> = ConcurrentHashMap()
    /**
     * ensureLoaded sets this before parsing, so a stored string that fails to parse is not read
     * again; clearAll sets it so an emptied store is not reloaded.
     */
    private var loaded = false

    fun addDebt(commissionId: String, date: String, timeOfDay: String, type: String, amount: Int) {
        ensureLoaded()
        // Entries are appended, so list positions follow insertion order; clearDebt takes these
        // positions as its index.
        debts.getOrPut(commissionId) { mutableListOf() }.add(DebtEntry(date, timeOfDay, type, amount))
        save()
    }

    fun getDebts(commissionId: String): List<DebtEntry> {
        ensureLoaded()
        // Returns a copy, so callers cannot change the stored list; an unknown id gives an empty
        // list.
        return debts[commissionId]?.toList() ?: emptyList()
    }

    fun clearDebt(commissionId: String, index: Int) {
        ensureLoaded()
        val list = debts[commissionId] ?: return
        // An index outside the list does nothing and skips the save; removing shifts later entries
        // down by one.
        if (index in list.indices) {
            list.removeAt(index)
            save()
        }
    }

    fun getTotals(commissionId: String): Pair<Int, Int> {
        ensureLoaded()
        val list = debts[commissionId] ?: return 0 to 0
        var payable = 0
        var receivable = 0
        list.forEach { d ->
            if (d.isCleared) return@forEach   // cleared entries ရေမပါ
            // Any other type counts in neither total, e.g. payable 500, receivable 200 and payable
            // 300 give 800 to 200.
            when (d.type) {
                "payable" -> payable += d.amount
                "receivable" -> receivable += d.amount
            }
        }
        return payable to receivable
    }

    /** debt အကုန်ဖျက် */
    fun clearAll(context: Context) {
        // Uses the given context rather than AppState, so storage is wiped even before the app
        // context is set.
        debts.clear()
        val p = context.getSharedPreferences("debt_store", Context.MODE_PRIVATE)
        p.edit().clear().apply()
        loaded = true
    }

    private fun prefs(): SharedPreferences? =
        AppState.appContext?.getSharedPreferences("debt_store", Context.MODE_PRIVATE)

    private fun ensureLoaded() {
        if (loaded) return
        val p = prefs() ?: return   // no app context yet: load on a later call
        loaded = true
        try {
            val json = p.getString("debts", "{}") ?: "{}"
            val root = JSONObject(json)
            debts.clear()
            for (cid in root.keys()) {
                val arr = root.getJSONArray(cid)
                val list = mutableListOf<DebtEntry>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    list.add(
                        DebtEntry(
                            date = o.getString("date"),
                            timeOfDay = o.getString("timeOfDay"),
                            type = o.getString("type"),
                            amount = o.getInt("amount"),
                            isCleared = o.optBoolean("isCleared", false)
                        )
                    )
                }
                debts[cid] = list
            }
        } catch (_: Throwable) { }
    }

    private fun save() {
        // Rebuilds the JSON for every commission on each change; any error is dropped, so nothing
        // new is written.
        val p = prefs() ?: return
        try {
            val root = JSONObject()
            for ((cid, list) in debts) {
                val arr = JSONArray()
                list.forEach { d ->
                    arr.put(JSONObject().apply {
                        put("date", d.date)
                        put("timeOfDay", d.timeOfDay)
                        put("type", d.type)
                        put("amount", d.amount)
                        put("isCleared", d.isCleared)
                    })
                }
                root.put(cid, arr)
            }
            p.edit().putString("debts", root.toString()).apply()
        } catch (_: Throwable) { }
    }
}
