/*
 * Keeps the list of sales times in an in-memory cache, backed by a JSON array in
 * SharedPreferences, and can refresh that cache from a backend endpoint. A successful fetch
 * replaces the cache but writes nothing to preferences; only saveSalesTimes persists. Reads try
 * the cache first, then preferences. Add and delete read the current list, change it and save the
 * whole list back.
 */
package com.bravotix.store

import com.bravotix.SalesTime

/**
 * Persistent storage for sales times
 */
object SalesTimeStore {
    
    private const val PREFS_NAME = "sales_time_store"
    private const val KEY_SALES_TIMES = "sales_times"
    
    // In-memory cache
    private var salesTimesCache: MutableList<SalesTime>? = null
    
    /**
     * Get all sales times from Backend API
     */
    fun fetchSalesTimesFromBackend(context: android.content.Context): List<SalesTime> {
        val salesTimes = mutableListOf<SalesTime>()
        var conn: java.net.HttpURLConnection? = null
        try {
            // The endpoint name is appended directly to Backend.url, so that base value has to end
            // with a path separator.
            val url = java.net.URL("${com.bravotix.Backend.url}get_time_settings.php")
            conn = url.openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "GET"
            // Both limits are 10000 ms. A timeout throws, is logged below, and leads to the
            // stored-list fallback.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                val inputStream = conn.inputStream
                val responseText = inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                
                // The backend names its fields differently from storage: "time" becomes name and
                // "ratio" becomes multiplier. The numeric id is turned into a string, so id 3
                // becomes "3".
                val json = org.json.JSONObject(responseText)
                if (json.getBoolean("success")) {
                    val dataArray = json.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val obj = dataArray.getJSONObject(i)
                        salesTimes.add(
                            SalesTime(
                                id = obj.getInt("id").toString(),
                                name = obj.getString("time"),
                                commission = obj.getDouble("commission"),
                                multiplier = obj.getInt("ratio")
                            )
                        )
                    }
                    // An empty data array still sets the cache, to an empty list, which the
                    // fallback below then returns as is.
                    salesTimesCache = salesTimes
                }
            } else {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any failure is logged and swallowed, whether network, a non-JSON body or a missing
            // key. If it happens midway through the array, the rows parsed so far are returned but
            // not cached.
            android.util.Log.e("SalesTimeStore", "Error fetching sales times: ${e.message}", e)
        } finally {
            conn?.disconnect()
        }
        
        // Fall back to cached or stored sales times if the backend gave nothing
        if (salesTimes.isEmpty()) {
            // Reached on a non-200 code, on success false, or when a failure occurs before any row
            // is parsed.
            return getSalesTimes(context)
        }
        
        return salesTimes
    }

    /**
     * Get all sales times (cached first, or load from storage)
     */
    fun getSalesTimes(context: android.content.Context): List<SalesTime> {
        // Return cached if exists
        salesTimesCache?.let { return it }
        
        // Load from SharedPreferences
        val salesTimes = mutableListOf<SalesTime>()
        val prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
        // A missing key reads as "[]", so a first run yields an empty list.
        val json = prefs.getString(KEY_SALES_TIMES, "[]") ?: "[]"
        
        try {
            val jsonArray = org.json.JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i)
                salesTimes.add(
                    SalesTime(
                        id = jsonObj.getString("id"),
                        name = jsonObj.getString("name"),
                        commission = jsonObj.getDouble("commission"),
                        multiplier = jsonObj.getInt("multiplier")
                    )
                )
            }
        } catch (e: Exception) {
            // A malformed entry stops the loop, but the entries before it are kept.
            e.printStackTrace()
        }
        
        // Even an empty or partial result is cached, so preferences are not read again until
        // clearCache runs.
        salesTimesCache = salesTimes
        return salesTimes
    }
    
    /**
     * Save sales times
     */
    fun saveSalesTimes(context: android.content.Context, salesTimes: List<SalesTime>) {
        // The cache is set before the asynchronous apply write, so reads see the new list at once.
        salesTimesCache = salesTimes.toMutableList()
        
        val prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
        val jsonArray = org.json.JSONArray()
        
        for (salesTime in salesTimes) {
            // These keys match what getSalesTimes reads back, not the backend's field names.
            val jsonObj = org.json.JSONObject().apply {
                put("id", salesTime.id)
                put("name", salesTime.name)
                put("commission", salesTime.commission)
                put("multiplier", salesTime.multiplier)
            }
            jsonArray.put(jsonObj)
        }
        
        prefs.edit().putString(KEY_SALES_TIMES, jsonArray.toString()).apply()
    }
    
    /**
     * Add a new sales time
     */
    fun addSalesTime(context: android.content.Context, salesTime: SalesTime) {
        // There is no duplicate check, so adding an existing id stores both entries.
        val currentList = getSalesTimes(context).toMutableList()
        currentList.add(salesTime)
        saveSalesTimes(context, currentList)
    }
    
    /**
     * Delete a sales time by ID
     */
    fun deleteSalesTime(context: android.content.Context, id: String) {
        // Removes every entry with that id. An unknown id rewrites the list unchanged.
        val currentList = getSalesTimes(context).filter { it.id != id }
        saveSalesTimes(context, currentList)
    }
    
    /**
     * Clear cache
     */
    fun clearCache() {
        // The next getSalesTimes call reloads the list from preferences.
        salesTimesCache = null
    }
}
