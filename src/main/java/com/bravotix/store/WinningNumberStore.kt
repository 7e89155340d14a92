/*
 * Looks up the winning number for a date and session id, first on the backend and then in a local
 * SharedPreferences copy. The cache is one JSON string under a single key, shaped as an object of
 * dates, each holding an object of session ids mapped to numbers. Every save and delete parses
 * that whole string, edits it and writes it all back. getWinningNumber reads the cached value
 * before calling the server, then overwrites that entry whenever the server returns a number.
 */
package com.bravotix.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object WinningNumberStore {

    private const val TAG = "WinningNumberStore"
    private const val PREFS_NAME = "winning_numbers_cache" 
    private const val KEY_WINNING_NUMBERS = "winning_numbers"
    /**
     * A custom getter runs on every access, so each request uses whatever Backend.url holds at
     * that moment.
     */
    private val BASE_URL get() = com.bravotix.Backend.url

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Server ကနေ တိုက်ရိုက်ဆွဲခြင်း
     */
    fun getWinningNumber(context: Context, date: String, timeId: String): String {
        // အရင်လို Cache ထဲကို အရင်ကြည့်မယ် (Backup အဖြစ်)
        val cachedNumber = getFromLocalCache(context, date, timeId)

        // Declared outside try so that finally can disconnect it even when an exception is thrown
        // after the connection opens.
        var conn: HttpURLConnection? = null
        try {
            val encodedDate = URLEncoder.encode(date, "UTF-8")
            val encodedTimeId = URLEncoder.encode(timeId, "UTF-8")
            // Both values are form-encoded, so a session id "a b" is sent as "a+b".
            val urlString = "${BASE_URL}get_winning_numbers.php?date=$encodedDate&session_id=$encodedTimeId"
            val url = URL(urlString)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Each limit is 3000 ms, so an unreachable server falls back to the cached value after
            // about three seconds per phase.
            conn.connectTimeout = 3000
            conn.readTimeout = 3000

            // Any other status code skips parsing and ends at the cached value.
            if (conn.responseCode == 200) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val response = reader.use { it.readText() }
                conn.disconnect()
                
                val json = JSONObject(response)
                // Only a body shaped like {"status":"success","data":{"number":...}} is used. Any
                // other shape returns the cached value, and a body that is not JSON throws and is
                // caught below.
                if (json.has("status") && json.getString("status") == "success") {
                    val data = json.optJSONObject("data")
                    if (data != null && data.has("number")) {
                        val serverNum = data.getString("number")
                        // Server က ရတာရှိရင် ချက်ချင်း Cache ထဲ ပြန်သိမ်း
                        saveToLocalCache(context, date, timeId, serverNum)
                        return serverNum
                    }
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "Get error: ${e.message}")
        } finally {
            conn?.disconnect()
        }
        
        // This is an empty string when neither the server nor the cache had an entry.
        return cachedNumber 
    }

    private fun saveToLocalCache(context: Context, date: String, timeId: String, number: String) {
        val prefs = getPrefs(context)
        // The "{}" default lets the first use parse as an empty object.
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val rootJson = JSONObject(jsonString)

        // A missing date, or a value there that is not an object, starts a fresh object in its
        // place.
        var dateJson = rootJson.optJSONObject(date)
        if (dateJson == null) {
            dateJson = JSONObject()
        }
        dateJson.put(timeId, number)
        rootJson.put(date, dateJson)

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY_WINNING_NUMBERS, rootJson.toString()).apply()
    }

    private fun getFromLocalCache(context: Context, date: String, timeId: String): String {
        val prefs = getPrefs(context)
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val rootJson = JSONObject(jsonString)
        val dateJson = rootJson.optJSONObject(date)
        // Returns "" when either the date or the session id is absent.
        return dateJson?.optString(timeId, "") ?: ""
    }

    fun saveWinningNumber(context: Context, date: String, timeId: String, number: String) {
        saveToLocalCache(context, date, timeId, number)
    }

    fun deleteWinningNumber(context: Context, date: String, timeId: String) {
        deleteFromLocalCache(context, date, timeId)
    }

    private fun deleteFromLocalCache(context: Context, date: String, timeId: String) {
        val prefs = getPrefs(context)
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val rootJson = JSONObject(jsonString)

        val dateJson = rootJson.optJSONObject(date)
        if (dateJson != null) {
            dateJson.remove(timeId)
            // Removing a date's last session drops the date too, so getAllWinningNumbers never
            // lists empty dates.
            if (dateJson.length() == 0) {
                rootJson.remove(date)
            } else {
                rootJson.put(date, dateJson)
            }
        }
        prefs.edit().putString(KEY_WINNING_NUMBERS, rootJson.toString()).apply()
    }

    fun getAllWinningNumbers(context: Context): Map<String, Map<String, String>> {
        val prefs = getPrefs(context)
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val rootJson = JSONObject(jsonString)
        val resultMap = mutableMapOf<String, Map<String, String>>()
        // Each date maps to a fresh map of session id to number, copied out of the JSON.
        rootJson.keys().forEach { date ->
            val dateJson = rootJson.getJSONObject(date)
            val timeMap = mutableMapOf<String, String>()
            dateJson.keys().forEach { time -> timeMap[time] = dateJson.getString(time) }
            resultMap[date] = timeMap
        }
        return resultMap
    }

    fun clearAll(context: Context) {
        // Clears every key in this preferences file, which here holds only the one JSON string.
        getPrefs(context).edit().clear().apply()
    }
}
