package com.bravotix.ledger

import android.content.Context
import com.bravotix.store.SellerPrefs
import com.bravotix.store.WinningNumberStore

/** Summed numbers of all sub-users for the selected date and session (LedgerDataStore, network: call off the main thread). */
fun loadAggregated(appState: AppState): List<Pair<String, Int>> = appState.aggregatedNumbersForToday.toList()

/** The session's winning number (server first, cache fallback; network: call off the main thread). */
fun loadWinningNumber(context: Context, date: String, salesTimeId: String): String =
    WinningNumberStore.getWinningNumber(context, date, salesTimeId)

/** The payout as plain text for the printer and the PDF. */
fun buildPayoutText(context: Context, rows: List<Pair<String, Int>>, total: Int): String {
    val sessionName = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("SELECTED_SESSION_NAME", "") ?: ""
    val sb = StringBuilder()
    sb.appendLine("ပေးဆပ်ရန်")
    sb.appendLine("နေ့စွဲ : ${com.bravotix.fmtDate(SellerPrefs.getSelectedDate(context))} ($sessionName)")
    sb.appendLine("--------------------")
    rows.forEach { (number, amount) -> sb.appendLine("$number = $amount") }
    sb.appendLine("--------------------")
    sb.appendLine("အကွက်ရေ: ${rows.size}")
    sb.appendLine("စုစုပေါင်း: $total")
    return sb.toString()
}
