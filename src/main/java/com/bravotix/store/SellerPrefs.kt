package com.bravotix.store

import android.content.Context
import com.bravotix.SalesTime
import java.time.LocalDate

/**
 * Simple local settings store (SharedPreferences).
 *
 * Uses SalesTimeStore for dynamic sales times.
 */
object SellerPrefs {
    private const val PREFS = "seller_settings_prefs"

    // keys
    private const val KEY_SELECTED_DATE = "selected_date"           // yyyy-MM-dd
    
    // Map-based storage for date-specific results
    private const val KEY_MORNING_RESULT_MAP = "morning_result_map"     // JSON map: date -> result
    private const val KEY_EVENING_RESULT_MAP = "evening_result_map"     // JSON map: date -> result

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---------- time-of-day / sales time ----------
    
    // Legacy time-of-day setting ("morning" by default)
    fun getTimeOfDay(ctx: Context): String {
        return prefs(ctx).getString("time_of_day", "morning") ?: "morning"
    }
    
    fun setTimeOfDay(ctx: Context, value: String) {
        prefs(ctx).edit().putString("time_of_day", value).apply()
    }
    
    // Get current sales time ID (dynamic)
    fun getCurrentSalesTimeId(ctx: Context): String {
        // Priority 1: If a session is explicitly selected in UserPrefs (Seller-specific)
        val userPrefs = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // 0 means no selection. Zero or negative ids are never treated as selected.
        val selectedSessionId = userPrefs.getInt("SELECTED_SESSION_ID", 0)
        if (selectedSessionId > 0) {
            return selectedSessionId.toString()
        }

        // Priority 2: Fallback to this store's own setting
        return prefs(ctx).getString("current_sales_time_id", "") ?: ""
    }
    
    // Set current sales time ID (dynamic)
    fun setCurrentSalesTimeId(ctx: Context, id: String) {
        // It MUST update SELECTED_SESSION_ID so getCurrentSalesTimeId detects it.
        val userPrefs = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // A non-numeric or non-positive id clears SELECTED_SESSION_ID. For example, "abc" removes
        // it, and the getter then returns "abc" from this store's key.
        val sessionId = id.toIntOrNull() ?: 0
        if (sessionId > 0) {
            userPrefs.edit().putInt("SELECTED_SESSION_ID", sessionId).apply()
        } else {
            userPrefs.edit().remove("SELECTED_SESSION_ID").apply()
        }
        prefs(ctx).edit().putString("current_sales_time_id", id).apply()
    }

    // ---------- selected date ----------
    fun getSelectedDate(ctx: Context): String {
        // Date selected in UserPrefs takes priority
        val userPrefs = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // An empty UserPrefs date counts as unset.
        val sessionDate = userPrefs.getString("SELECTED_DATE", "") ?: ""
        if (sessionDate.isNotEmpty()) return sessionDate

        // With nothing stored, today's date in yyyy-MM-dd is returned but not saved.
        return prefs(ctx).getString(KEY_SELECTED_DATE, null) ?: LocalDate.now().toString()
    }
    
    /**
     * The format is not validated. The value is written to both stores so the getter's priority
     * order gives the same answer.
     */
    fun setSelectedDate(ctx: Context, yyyyMmDd: String) {
        // Sync both SellerPrefs and UserPrefs
        ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("SELECTED_DATE", yyyyMmDd).apply()
        prefs(ctx).edit().putString(KEY_SELECTED_DATE, yyyyMmDd).apply()
    }

    // ---------- date-specific results (MAP-BASED) ----------
    
    // Morning result - gets based on currently selected date
    fun getMorningResult(ctx: Context): String {
        val date = getSelectedDate(ctx)
        // Use WinningNumberStore with morning sales time
        val salesTimes = SalesTimeStore.getSalesTimes(ctx)
        // The morning time is the first sales time whose name contains this marker text.
        val morningTime = salesTimes.find { it.name.contains("မနက်") }
        return morningTime?.let { 
            WinningNumberStore.getWinningNumber(ctx, date, it.id) 
        } ?: run {
            // Fallback to old storage if no morning time exists
            val map = loadResultMap(ctx, KEY_MORNING_RESULT_MAP)
            // The per-date map is used only when no sales time matches. Unknown dates give "".
            map[date] ?: ""
        }
    }
    
    // Morning result - sets for currently selected date
    fun setMorningResult(ctx: Context, value: String) {
        val date = getSelectedDate(ctx)
        val salesTimes = SalesTimeStore.getSalesTimes(ctx)
        val morningTime = salesTimes.find { it.name.contains("မနက်") }
        if (morningTime != null) {
            WinningNumberStore.saveWinningNumber(ctx, date, morningTime.id, value)
        } else {
            // Fallback to old storage
            val map = loadResultMap(ctx, KEY_MORNING_RESULT_MAP)
            map[date] = value
            saveResultMap(ctx, KEY_MORNING_RESULT_MAP, map)
        }
    }
    
    // Evening result - gets based on currently selected date
    fun getEveningResult(ctx: Context): String {
        val date = getSelectedDate(ctx)
        // Use WinningNumberStore with evening sales time
        val salesTimes = SalesTimeStore.getSalesTimes(ctx)
        // The evening time is the first sales time without the morning marker, so any other time
        // qualifies and the list order decides which.
        val eveningTime = salesTimes.find { !it.name.contains("မနက်") }
        return eveningTime?.let { 
            WinningNumberStore.getWinningNumber(ctx, date, it.id) 
        } ?: run {
            // Fallback to old storage if no evening time exists
            val map = loadResultMap(ctx, KEY_EVENING_RESULT_MAP)
            map[date] ?: ""
        }
    }
    
    // Evening result - sets for currently selected date
    fun setEveningResult(ctx: Context, value: String) {
        val date = getSelectedDate(ctx)
        val salesTimes = SalesTimeStore.getSalesTimes(ctx)
        // Must use the same rule as getEveningResult, or saved and read results would use
        // different ids.
        val eveningTime = salesTimes.find { !it.name.contains("မနက်") }
        if (eveningTime != null) {
            WinningNumberStore.saveWinningNumber(ctx, date, eveningTime.id, value)
        } else {
            // Fallback to old storage
            val map = loadResultMap(ctx, KEY_EVENING_RESULT_MAP)
            map[date] = value
            saveResultMap(ctx, KEY_EVENING_RESULT_MAP, map)
        }
    }

    // ---------- Commission & Compensation based on selected time ----------
    
    /**
     * Get commission rate for currently selected sales time
     */
    fun getCommissionRate(ctx: Context): Float {
        val currentId = getCurrentSalesTimeId(ctx)
        val salesTimes = SalesTimeStore.getSalesTimes(ctx)
        val currentTime = salesTimes.find { it.id == currentId }
        // Falls back to 10 when the current id is empty or matches no sales time.
        return currentTime?.commission?.toFloat() ?: 10f
    }
    
    /**
     * Get compensation rate for currently selected sales time
     */
    fun getCompensationRate(ctx: Context): Int {
        val currentId = getCurrentSalesTimeId(ctx)
        val salesTimes = SalesTimeStore.getSalesTimes(ctx)
        val currentTime = salesTimes.find { it.id == currentId }
        // Falls back to 80 under the same conditions as the commission rate.
        return currentTime?.multiplier ?: 80
    }

    // ---------- private helpers ----------
    
    private fun loadResultMap(ctx: Context, key: String): MutableMap<String, String> {
        val json = prefs(ctx).getString(key, "{}") ?: "{}"
        // Malformed stored JSON throws here, and callers don't catch it.
        val obj = org.json.JSONObject(json)
        val map = mutableMapOf<String, String>()
        obj.keys().forEach { date ->
            map[date] = obj.optString(date, "")
        }
        return map
    }
    
    private fun saveResultMap(ctx: Context, key: String, map: Map<String, String>) {
        val obj = org.json.JSONObject()
        map.forEach { (date, value) ->
            obj.put(date, value)
        }
        // The whole map is rewritten on every save, and it grows by one entry per new date.
        prefs(ctx).edit().putString(key, obj.toString()).apply()
    }
}
