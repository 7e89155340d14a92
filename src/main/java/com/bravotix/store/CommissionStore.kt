/*
 * Keeps an in-memory list of submitted slips for each commission id and mirrors the whole map as
 * one JSON string in SharedPreferences. Most public methods first call ensureLoaded, which reads
 * the stored JSON once an app context exists; each change then calls save, which rewrites the full
 * JSON and notifies AppState. Items are merged so each number appears once, with its amounts
 * summed. Read methods filter submissions by commission, date or time label and sum amounts per
 * number. loadVouchersFromBackend fetches vouchers over HTTP and replaces the matching local
 * submissions.
 */
package com.bravotix.store

import android.content.Context
import android.content.SharedPreferences
import com.bravotix.ledger.AppState
import java.net.URL
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object CommissionStore {

    /**
     * items holds number and amount pairs; timestamp is an HH:mm:ss clock time, or empty when none
     * was recorded.
     */
    data class Submission(
        val date: String,
        val timeOfDay: String,
        val items: List<Pair<String, Int>>,
        val total: Int,
        val timestamp: String = ""
    )

    /**
     * Keyed by commission id; each list keeps insertion order, and the index-based edit and delete
     * methods rely on that order.
     */
    private val submissions: MutableMap<String, MutableList<Submission>> = ConcurrentHashMap()
    /**
     * Set only once a SharedPreferences instance could be obtained, or by clearAll.
     */
    private var loaded = false

    /**
     * Add a submission. Merges duplicate numbers by sum and saves locally.
     */
    fun addSubmission(
        commissionId: String,
        items: List<Pair<String, Int>>,
        total: Int,
        date: String,
        timeOfDay: String
    ) {
        ensureLoaded()
        // The stored total comes from the merged items, not from the total argument:
        // [("12",5),("12",3),("7",2)] becomes [("12",8),("7",2)] with total 10.
        val merged = mergeByNumber(items)
        val computedTotal = merged.sumOf { it.second }
        // If formatting throws, the timestamp is empty and save leaves it out of the JSON.
        val ts = try {
            LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        } catch (e: Throwable) { "" }
        val list = submissions.getOrPut(commissionId) { mutableListOf() }
        list.add(Submission(date, timeOfDay, merged, computedTotal, ts))
        save()
    }

    /** Get all submissions for a commission (any date, time). */
    fun getSubmissions(commissionId: String): List<Submission> {
        ensureLoaded()
        // Returns a copy, so later edits to the store do not change a list the caller already
        // holds.
        return submissions[commissionId]?.toList() ?: emptyList()
    }

    /** All submissions for all commissions. */
    fun getAllSubmissions(): List<Submission> {
        ensureLoaded()
        return submissions.values.flatten()
    }

    /** Total amount for a time label across all commissions. */
    fun getTotalForTime(label: String): Int {
        ensureLoaded()
        // Sums the precomputed totals of matching submissions from every commission.
        return submissions.values.flatten().filter { it.timeOfDay == label }.sumOf { it.total }
    }

    /** Aggregated numbers for one time across all commissions (combined view). Uses [label] as timeOfDay. */
    fun getAggregatedAllCommissionsForTime(label: String): List<Pair<String, Int>> {
        ensureLoaded()
        // Example: slips for label "A" holding ("5",10) and ("5",4),("9",1) give
        // [("5",14),("9",1)].
        val byNumber = mutableMapOf<String, Int>()
        for (sub in submissions.values.flatten()) {
            if (sub.timeOfDay == label) {
                for ((n, a) in sub.items) {
                    byNumber[n] = (byNumber[n] ?: 0) + a
                }
            }
        }
        return byNumber.toList()
    }

    /** Delete all submissions for a commission. */
    fun deleteAllForCommission(commissionId: String) {
        ensureLoaded()
        submissions.remove(commissionId)
        save()
    }

    /** Clear all local data. */
    fun clearAll(context: Context) {
        // Does not call ensureLoaded; it clears both the map and the stored key through the given
        // context.
        submissions.clear()
        val p = context.getSharedPreferences("commission_store", Context.MODE_PRIVATE)
        p.edit().clear().apply()
        // Marks the store as loaded so a later call does not read the prefs again.
        loaded = true
    }

    /** Delete a submission (slip) by index. */
    fun deleteSubmission(commissionId: String, index: Int) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        // An index out of range is ignored, and nothing is saved.
        if (index !in list.indices) return
        list.removeAt(index)
        save()
    }

    /** Remove [oldNumber] from a submission by index and add [newAmount] to [newNumber]. */
    fun updateSubmissionItem(commissionId: String, index: Int, oldNumber: String, newNumber: String, newAmount: Int) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (index !in list.indices) return
        val s = list[index]
        // Drops every entry for oldNumber, then adds newAmount onto newNumber. Example:
        // [("12",5),("7",2)], old "12", new "7", amount 4 gives [("7",6)] with total 6. If old and
        // new are equal, the amount is replaced.
        val byNum = mutableMapOf<String, Int>()
        for ((n, a) in s.items) {
            if (n != oldNumber) byNum[n] = (byNum[n] ?: 0) + a
        }
        byNum[newNumber] = (byNum[newNumber] ?: 0) + newAmount
        val newItems = byNum.toList()
        val newTotal = newItems.sumOf { it.second }
        // copy keeps the date, time label and timestamp of the original slip.
        list[index] = s.copy(items = newItems, total = newTotal)
        save()
    }

    /** Delete one number from a submission. */
    fun deleteSubmissionItem(commissionId: String, index: Int, number: String) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (index !in list.indices) return
        val s = list[index]
        val newItems = s.items.filterNot { it.first == number }
        // A slip left with no items is removed as a whole; deleteSubmission does the save.
        if (newItems.isEmpty()) {
            deleteSubmission(commissionId, index)
            return
        }
        val newTotal = newItems.sumOf { it.second }
        list[index] = s.copy(items = newItems, total = newTotal)
        save()
    }

    /** Aggregated numbers for a date and time across all commissions. */
    fun getAllEntriesForDateAndTime(context: Context, date: String, timeId: String): List<Pair<String, Int>> {
        ensureLoaded()
        val byNumber = mutableMapOf<String, Int>()
        for (sub in submissions.values.flatten()) {
            if (sub.date == date && sub.timeOfDay == timeId) {
                for ((n, a) in sub.items) byNumber[n] = (byNumber[n] ?: 0) + a
            }
        }
        return byNumber.toList()
    }

    /** Aggregated numbers for current selected date and time. */
    fun getAggregatedNumbers(commissionId: String): List<Pair<String, Int>> {
        ensureLoaded()
        // Returns an empty list when no app context is set, because the selected date and time
        // cannot be read without it.
        val ctx = AppState.appContext ?: return emptyList()
        val date = SellerPrefs.getSelectedDate(ctx)
        val timeOfDay = SellerPrefs.getCurrentSalesTimeId(ctx)
        return getAggregatedNumbers(commissionId, date, timeOfDay)
    }

    /** Aggregated numbers for given date and time. */
    fun getAggregatedNumbers(commissionId: String, date: String, timeOfDay: String): List<Pair<String, Int>> {
        ensureLoaded()
        val list = submissions[commissionId] ?: return emptyList()
        val byNumber = mutableMapOf<String, Int>()
        for (sub in list) {
            if (sub.date == date && sub.timeOfDay == timeOfDay) {
                for ((n, a) in sub.items) {
                    byNumber[n] = (byNumber[n] ?: 0) + a
                }
            }
        }
        return byNumber.toList()
    }

    /** Replaces the submissions of [commissionId] for [date] and [sessionId] with its vouchers on the backend. */
    fun loadVouchersFromBackend(context: Context, commissionId: String, date: String, sessionId: Int) {
        ensureLoaded()
        val base = com.bravotix.Backend.url
        val fetched = mutableListOf<Submission>()
        // Blocking read with 10-second connect and read timeouts, so the calling thread waits for
        // each request.
        fun read(url: String) = URL(url).openConnection().apply { connectTimeout = 10000; readTimeout = 10000 }.getInputStream().bufferedReader().use { it.readText() }
        try {
            val vouchers = JSONObject(read("${base}get_vouchers.php?sub_user_id=$commissionId&session_id=$sessionId&date=$date"))
            // A status other than "success" returns before any local data is touched.
            if (vouchers.optString("status") != "success") return
            val arr = vouchers.getJSONArray("data")
            for (i in 0 until arr.length()) {
                val v = arr.getJSONObject(i)
                // Makes one further request per voucher to read its number and amount lines.
                val details = JSONObject(read("${base}get_voucher_details.php?voucher_id=${v.getInt("id")}")).getJSONArray("data")
                val items = (0 until details.length()).map { details.getJSONObject(it).let { d -> d.getString("number") to d.getInt("amount") } }
                val merged = mergeByNumber(items)
                // The session id becomes the time label. The timestamp is the part of created_at
                // after the first space, or the whole value if it has no space.
                fetched.add(Submission(date, sessionId.toString(), merged, merged.sumOf { it.second }, v.optString("created_at").substringAfter(' ')))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        val list = submissions.getOrPut(commissionId) { mutableListOf() }
        // Only submissions with this date and session label are replaced, and they are removed
        // even when the backend returned no vouchers.
        list.removeAll { it.date == date && it.timeOfDay == sessionId.toString() }
        list.addAll(fetched)
        save()
    }

    /**
     * mutableMapOf keeps first-seen order, so merged numbers come out in the order they first
     * appear.
     */
    private fun mergeByNumber(items: List<Pair<String, Int>>): List<Pair<String, Int>> {
        val byNumber = mutableMapOf<String, Int>()
        for ((n, a) in items) {
            byNumber[n] = (byNumber[n] ?: 0) + a
        }
        return byNumber.toList()
    }

    private fun prefs(): SharedPreferences? =
        AppState.appContext?.getSharedPreferences("commission_store", Context.MODE_PRIVATE)

    private fun ensureLoaded() {
        if (loaded) return
        // With no context, loaded stays false, and loadFromSharedPrefs returns early, so a later
        // call tries again.
        loaded = prefs() != null   // no app context yet: load on a later call
        loadFromSharedPrefs()
    }

    private fun loadFromSharedPrefs() {
        val p = prefs() ?: return
        try {
            // A missing key reads as "{}", which leaves the map empty.
            val root = JSONObject(p.getString("submissions", "{}") ?: "{}")
            // The map is cleared only after the root JSON parses. A record that fails later stops
            // the loop, and the commissions read before it stay in the map.
            submissions.clear()
            for (cid in root.keys()) {
                val arr = root.getJSONArray(cid)
                val list = mutableListOf<Submission>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val date = o.getString("date")
                    // Accepts either the timeOfDay key or the tod key for the time label.
                    val tod = if (o.has("timeOfDay")) o.getString("timeOfDay") else o.getString("tod")
                    val total = o.getInt("total")
                    val ts = if (o.has("timestamp")) o.getString("timestamp") else ""
                    val itemsArr = o.getJSONArray("items")
                    val items = mutableListOf<Pair<String, Int>>()
                    for (j in 0 until itemsArr.length()) {
                        val item = itemsArr.getJSONObject(j)
                        // The keys n and a match those written by save.
                        items.add(item.getString("n") to item.getInt("a"))
                    }
                    list.add(Submission(date, tod, items, total, ts))
                }
                submissions[cid] = list
            }
        } catch (_: Throwable) { }
    }

    /**
     * The whole map is serialized on every change. apply writes to disk asynchronously.
     */
    private fun save() {
        val p = prefs() ?: return
        try {
            val root = JSONObject()
            for ((cid, list) in submissions) {
                val arr = JSONArray()
                for (s in list) {
                    val o = JSONObject()
                    o.put("date", s.date)
                    o.put("timeOfDay", s.timeOfDay)
                    o.put("total", s.total)
                    // An empty timestamp is left out of the JSON, and loading turns the missing
                    // key back into "".
                    if (s.timestamp.isNotEmpty()) o.put("timestamp", s.timestamp)
                    val itemsArr = JSONArray()
                    for ((n, a) in s.items) {
                        val io = JSONObject()
                        io.put("n", n)
                        io.put("a", a)
                        itemsArr.put(io)
                    }
                    o.put("items", itemsArr)
                    arr.put(o)
                }
                root.put(cid, arr)
            }
            p.edit().putString("submissions", root.toString()).apply()
            // Calls notifyDataChanged on a new AppState instance, and only when an app context is
            // set.
            if (AppState.appContext != null) AppState().notifyDataChanged()
        } catch (_: Throwable) { }
    }
}
