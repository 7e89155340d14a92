/*
 * Sums per-number amounts across every sub-user of the parent account stored in preferences, for
 * one date and session. fetchAggregatedNumbers calls loadSubUsersFromBackend when
 * CommissionActivity.staticCommissionList is empty, then calls fetchSubUserNumbers once per
 * numeric commission id and adds the maps together. Results are kept in an in-memory cache keyed
 * by date and session, which the clear methods empty. Requests are blocking HTTP GETs, so callers
 * must stay off the main thread.
 */
package com.bravotix.store

import android.content.Context
import com.bravotix.CommissionActivity
import com.bravotix.SubUser
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object LedgerDataStore {

    /**
     * A getter, so Backend.url is read again on each request and a changed address applies from
     * the next call.
     */
    private val BASE_URL get() = com.bravotix.Backend.url
    private val cache = ConcurrentHashMap<String, Map<String,Int>>()

    fun fetchAggregatedNumbers(
        context: Context,
        date: String,
        sessionId: Int
    ): Map<String, Int> {
        // clearCacheForDate builds the same key; a hit returns the same map instance stored
        // earlier.
        val cacheKey = "${date}_$sessionId"
        cache[cacheKey]?.let {
            return it
        }
        val allMap = LinkedHashMap<String,Int>()
        var complete = true
        try {
            // CommissionActivity.staticCommissionList ကို populate လုပ်ရန်
            if (CommissionActivity.staticCommissionList.isEmpty()) {
                // If the list is still empty afterwards, the loop below adds nothing, and the
                // empty result is returned without being cached.
                loadSubUsersFromBackend(context, date, sessionId)
            }
            
            for (commission in CommissionActivity.staticCommissionList) {
                // Ids that are not integers are skipped and do not mark the result incomplete.
                val subUserId = commission.commissionId.toIntOrNull()
                if (subUserId != null) {
                    val subUserNumbers = fetchSubUserNumbers(context, subUserId, date, sessionId)
                    if (subUserNumbers == null) complete = false  // not all loaded: not cached
                    // One sub-user returning {"12":100} and another {"12":50,"34":20} give
                    // {"12":150,"34":20}; a failed sub-user adds nothing, and the partial sum is
                    // still returned.
                    for ((number, amount) in subUserNumbers.orEmpty()) {
                        allMap[number] = (allMap[number] ?: 0) + amount
                    }
                }
            }
            if (complete && CommissionActivity.staticCommissionList.isNotEmpty()) cache[cacheKey] = allMap  // only whole totals are cached: after a failure, try again next time
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return allMap
    }
    
    fun loadSubUsersFromBackend(context: Context, date: String, sessionId: Int) {
        var conn: HttpURLConnection? = null
        try {
            val sharedPref = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // 0 is the default when no id is stored and ends the load with no request.
            val parentUserId = sharedPref.getInt("USER_ID", 0)
            
            if (parentUserId == 0) return
            
            var urlStr = BASE_URL + "get_sub_users.php?parent_user_id=" + parentUserId
            // session_id is sent only when positive and date only when non-empty, so 0 or ""
            // leaves that parameter out.
            if (sessionId > 0) urlStr += "&session_id=" + sessionId
            if (date.isNotEmpty()) urlStr += "&date=" + date
            
            val url = URL(urlStr)
            conn = (url.openConnection() as HttpURLConnection).apply { 
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
            }
            
            if (conn.responseCode == 200) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                val json = org.json.JSONObject(resp)
                
                // Any other status or response code leaves the commission list untouched.
                if (json.has("status") && json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")
                    val subUserList = mutableListOf<SubUser>()
                    
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        // Optional fields fall back to defaults: active true, totals 0.0, empty
                        // password, compensation 85, and a display id equal to the entry's 1-based
                        // position. A missing id, parent_user_id, username or commission_rate
                        // throws, and the whole response is dropped.
                        val isActive = if (item.has("is_active")) item.getInt("is_active") == 1 else true
                        val totalSales = if (item.has("total_sales")) item.getDouble("total_sales") else 0.0
                        val commissionAmt = if (item.has("commission_amount")) item.getDouble("commission_amount") else 0.0
                        val netAmt = if (item.has("net_amount")) item.getDouble("net_amount") else 0.0
                        val displayId = if (item.has("display_id") && !item.isNull("display_id")) item.getInt("display_id") else i + 1
                        val password = if (item.has("password") && !item.isNull("password")) item.getString("password") else ""
                        val compensation = if (item.has("compensation") && !item.isNull("compensation")) item.getInt("compensation") else 85
                        
                        subUserList.add(
                            SubUser(
                                item.getInt("id"),
                                item.getInt("parent_user_id"),
                                displayId,
                                item.getString("username"),
                                password,
                                item.getInt("commission_rate"),
                                compensation,
                                isActive,
                                totalSales,
                                commissionAmt,
                                netAmt
                            )
                        )
                    }
                    CommissionActivity.initializeFromSubUsers(subUserList)
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conn?.disconnect()
        }
    }
    
    /**
     * Returns null on a non-200 reply, a non-success status or any exception, and a map (possibly
     * empty) on success; fetchAggregatedNumbers caches only when no call returned null.
     */
    private fun fetchSubUserNumbers(context: Context, subUserId: Int, date: String, sessionId: Int): Map<String, Int>? {
        val numbersMap = LinkedHashMap<String, Int>()        
        var conn: HttpURLConnection? = null
        try {
            var urlStr = "${BASE_URL}get_combined_numbers.php?sub_user_id=${subUserId}"            
            if (sessionId > 0) urlStr += "&session_id=${sessionId}"
            if (date.isNotEmpty()) urlStr += "&date=${date}"
            
            val url = URL(urlStr)
            conn = (url.openConnection() as HttpURLConnection).apply { 
                requestMethod = "GET" 
                connectTimeout = 10000
                readTimeout = 10000
            }
            
            if (conn.responseCode == 200) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                val json = org.json.JSONObject(resp)
                if (json.has("status") && json.getString("status") == "success") {                    
                    val dataArray = json.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val number = item.getString("number")
                        val amount = item.getInt("amount")
                        // Repeated numbers in one response are added up, e.g. two rows for "07"
                        // with 100 and 50 give 150.
                        numbersMap[number] = (numbersMap[number] ?: 0) + amount
                    }
                    // Returning here still runs the finally block, so the connection is closed.
                    return numbersMap
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conn?.disconnect()
        }
        return null
    }

    /**
     * clearCache and clearAllCache both empty every entry; clearCacheForDate removes one, and only
     * if its session id matches the one used when fetching.
     */
    fun clearCache() {
        cache.clear()
    }

    fun clearCacheForDate(date: String, sessionId: Int) {
        val cacheKey = "${date}_$sessionId"
        cache.remove(cacheKey)
    }

    fun clearAllCache() {
        cache.clear()
    }
}
