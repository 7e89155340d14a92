/*
 * Fetches per-user account summaries for a date range from the backend with a blocking HTTP GET on
 * the calling thread, then turns the JSON reply into AccountSummary records. The one method builds
 * the query URL from the backend base URL and its arguments, reads the body, checks the success
 * flag, and maps each element of the data array. A non-200 status, success=false or any exception
 * all end in an empty list.
 */
package com.bravotix.store

import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object AccountDataStore {

    /**
     * As a getter, this reads Backend.url again on every call rather than fixing it when the
     * object is created; the script name is appended directly, so the value must end with a slash.
     */
    private val BASE_URL get() = com.bravotix.Backend.url

    /**
     * The first six fields must be present in every JSON row, while the winning and profit fields
     * fall back to an empty string or zero when the row lacks them.
     */
    data class AccountSummary(
        val userId: Int,
        val name: String,
        val commissionRate: Int,
        val totalAmount: Int,
        val commissionAmount: Int,
        val afterCommission: Int,
        val winningNumber: String = "",
        val winningAmount: Int = 0,
        val winningPayout: Int = 0,
        val winningRatio: Int = 0,
        val profitLoss: Int = 0
    )

    fun fetchAccountSummary(context: Context, userId: String, startDate: String, endDate: String, sessionId: String, isAdmin: Int): List<AccountSummary> {
        val results = mutableListOf<AccountSummary>()
        var connection: HttpURLConnection? = null
        try {
            val urlString = "${BASE_URL}get_account_summary.php?user_id=$userId&start_date=$startDate&end_date=$endDate&session_id=$sessionId&is_admin=$isAdmin"
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both limits are ten seconds; running past either throws, which lands in the catch
            // and returns an empty list.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            // Any status other than 200 skips parsing and logging alike, so the method returns the
            // still-empty list.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // Lines are joined without separators
                val response = BufferedReader(InputStreamReader(connection.inputStream)).use {
                    it.readLines().joinToString("")
                }
                
                val json = JSONObject(response)
                
                // Log the server's debug info, if any
                if (json.has("debug")) {
                    val debug = json.getJSONObject("debug")
                    Log.d("AccountDataStore", "Debug info: $debug")
                }
                
                // A missing success key takes the same else branch as an explicit false.
                if (json.has("success") && json.getBoolean("success")) {
                    val dataArray = json.getJSONArray("data")
                    Log.d("AccountDataStore", "Data count: ${dataArray.length()}")
                    
                    for (i in 0 until dataArray.length()) {
                        // getInt and getString throw when a required key is missing, so one bad
                        // row makes the catch discard every row parsed so far, whereas the opt
                        // calls just use their defaults.
                        val obj = dataArray.getJSONObject(i)
                        results.add(
                            AccountSummary(
                                userId = obj.getInt("user_id"),
                                name = obj.getString("name"),
                                commissionRate = obj.getInt("commission_rate"),
                                totalAmount = obj.getInt("total_amount"),
                                commissionAmount = obj.getInt("commission_amount"),
                                afterCommission = obj.getInt("after_commission"),
                                winningNumber = obj.optString("winning_number", ""),
                                winningAmount = obj.optInt("winning_amount", 0),
                                winningPayout = obj.optInt("winning_payout", 0),
                                winningRatio = obj.optInt("winning_ratio", 0),
                                profitLoss = obj.optInt("profit_loss", 0)
                            )
                        )
                    }
                } else {
                    // Log error if success is false
                    Log.e("AccountDataStore", "API returned success=false")
                    if (json.has("error")) {
                        Log.e("AccountDataStore", "Error: ${json.getString("error")}")
                    }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            Log.e("AccountDataStore", "Exception: ${e.message}", e)
            e.printStackTrace()
            results.clear()   // a partial list is no summary: the caller shows it could not be had
        } finally {
            connection?.disconnect()
        }
        /**
         * An empty list here can mean the server sent no rows or that the request or parsing
         * failed.
         */
        return results
    }
}
