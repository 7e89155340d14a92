/*
 * Shows one Sunday-to-Saturday week of per-session profit and loss for a user, and optionally for
 * one of their sub-users. The activity reads the ids and an optional base date from its intent and
 * passes them to the screen. The screen works out the week and loads the summary over HTTP on the
 * IO dispatcher. It then shows a spinner, an error or a table. Once data is loaded, a toolbar
 * button builds a plain-text version of the same summary and puts it on the clipboard.
 */
package com.bravotix

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import android.content.ClipData
import android.content.ClipboardManager
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RangeSummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // An intent user_id of zero or less, or a missing one, falls back to the stored USER_ID.
        // If both are absent, userId stays 0 and the screen shows an error instead of fetching.
        val userId = intent.getIntExtra("user_id", 0).takeIf { it > 0 }
            ?: prefs.getInt("USER_ID", 0)
        // A sub_user_id of 0 means no sub-user, so fetchRangeSummary leaves sub_user_id out of the
        // query.
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val baseDate = intent.getStringExtra("base_date")
        setContent {
            MaterialTheme {
                Surface {
                    // Remembering the lambda keyed on the activity gives the screen the same
                    // onBack instance across recompositions.
                    RangeSummaryScreen(onBack = remember(this) { { finish() } }, userId = userId, subUserId = subUserId, subUserName = subUserName, baseDate = baseDate)
                }
            }
        }
    }
}

/**
 * The catch returns today for both ends, so an unparseable date gives a one-day range instead of
 * failing.
 */
private fun computeWeek(today: String, dateStr: String): Pair<String, String> {
    return try {
        val d = LocalDate.parse(dateStr)
        // Week: Sunday → Saturday
        // If selected date is a Sunday, wStart = that date
        // Otherwise, wStart = the previous Sunday
        val wStart = if (d.dayOfWeek == DayOfWeek.SUNDAY) d
                     else d.with(DayOfWeek.SUNDAY).minusWeeks(1)
        // The week always spans seven days. For a Wednesday, with(SUNDAY) moves forward four days
        // to the Sunday of its ISO (Monday-based) week, minusWeeks(1) moves back seven, and the
        // end lands on the following Saturday.
        val wEnd = wStart.plusDays(6)
        wStart.toString() to wEnd.toString()
    } catch (_: Exception) { today to today }
}
@Composable
fun RangeSummaryScreen(onBack: () -> Unit, userId: Int, subUserId: Int, subUserName: String, baseDate: String?) {
    val context = LocalContext.current
    val today = remember { java.time.LocalDate.now().toString() }
    // Use passed baseDate, or fallback to SharedPreferences selected date, or today
    val initialBaseDate = remember(baseDate) {
        // getString returns the default today when SELECTED_DATE is missing; the trailing elvis
        // only covers a null coming back from the preferences.
        baseDate ?: context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("SELECTED_DATE", today) ?: today
    }
    // The week is recomputed only when the chosen base date changes, not on every recomposition.
    val (startDate, endDate) = remember(initialBaseDate) { computeWeek(today, initialBaseDate) }
    var dataState by remember { mutableStateOf<RangeSummaryResponse?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The effect restarts, cancelling any fetch still running, whenever the week, user or sub-user
    // changes.
    LaunchedEffect(startDate, endDate, userId, subUserId) {
        // Returning early leaves isLoading false and dataState null, so only the error text is
        // shown.
        if (userId == 0) { error = "USER_ID မရှိသေးပါ"; return@LaunchedEffect }
        isLoading = true; error = null
        // fetchRangeSummary returns null for every failure (bad status, success flag not true,
        // malformed JSON, network error), so a null result is turned into the single generic error
        // message.
        dataState = withContext(Dispatchers.IO) { fetchRangeSummary(context, startDate, endDate, false, userId, subUserId) }
        if (dataState == null) error = "ဒေတာ မရနိုင်ပါ"
        isLoading = false
    }
    // ═══════════════════════════════════════
    //  Copy to Clipboard (Text)
    // ═══════════════════════════════════════
    fun copyToClipboard() {
        // The copy button appears only when dataState is non-null; this guard keeps the function a
        // no-op otherwise.
        val data = dataState ?: return
        // The pattern groups thousands. For example, 2500 prints as 2,500 and gets a leading plus
        // from the sign logic below, while -2500 keeps its own minus and prints as -2,500.
        val df = DecimalFormat("#,###")
        val sb = StringBuilder()
        sb.appendLine("📊 စာရင်းပေါင်း")
        if (subUserName.isNotBlank()) sb.appendLine("👤 အကောင့် – $subUserName")
        sb.appendLine("📅 ${fmtDate(startDate)} မှ ${fmtDate(endDate)}")
        sb.appendLine()
        sb.appendLine("═══════════════════════")
        for (row in data.rows) {
            // Weekend rows get a different marker from weekdays. The match is on the exact day
            // strings SUN and SAT sent by the server.
            val emoji = when (row.day) { "SUN", "SAT" -> "🔴"; else -> "📆" }
            sb.appendLine("\n$emoji ${row.day} (${fmtDate(row.date)})")
            for (s in row.sessions) {
                val sign = if (s.profitLoss >= 0) "+" else ""
                val wn = if (s.winningNumber.isNotBlank()) " [${s.winningNumber}]" else ""
                sb.appendLine("   ${s.sessionName}$wn: ${sign}${df.format(s.profitLoss)} Ks")
            }
            val daySign = if (row.dayProfit >= 0) "+" else ""
            sb.appendLine("   ➡️ နေ့စုစုပေါင်း: ${daySign}${df.format(row.dayProfit)} Ks")
        }
        sb.appendLine()
        sb.appendLine("═══════════════════════")
        val totalSign = if (data.totalProfit >= 0) "+" else ""
        val emoji = if (data.totalProfit >= 0) "📈" else "📉"
        sb.appendLine("$emoji စုစုပေါင်း: ${totalSign}${df.format(data.totalProfit)} Ks")
        val txt = sb.toString()
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds plain text only, under the label range_summary.
        cm.setPrimaryClip(ClipData.newPlainText("range_summary", txt))
        Toast.makeText(context, "ကော်ပီ ယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "စာရင်းပေါင်း",
                        fontWeight = FontWeight.Bold,
                        fontSize = 20.sp
                    )
                },
                navigationIcon = { BackBtn(onBack) },
                actions = {
                    if (dataState != null) {
                        // Text copy button
                        IconButton(onClick = {
                            copyToClipboard()
                        }) { Icon(Icons.Default.ContentCopy, "Copy", tint = Color.White) }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The checks run in order, so loading hides any error and an error hides stale data.
            // Before the effect first runs, none of the three branches matches and the body is
            // empty.
            if (isLoading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else if (error != null) Text(error ?: "", color = Color.Red)
            else if (dataState != null) { RangeSummaryTable(dataState!!) }
        }
    }
}
/**
 * The five column weights add up to 1.0 in both the header and the body rows, so the columns line
 * up across rows.
 */
@Composable private fun RangeSummaryTable(rsp: RangeSummaryResponse) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Spacer(Modifier.height(4.dp))
        // ဤကဲ့သို့ Row သည် 'RowScope' ဖြစ်၍ HeaderCell ကို ခေါ်ခွင့်ရှိသည်
        Row(Modifier.fillMaxWidth().background(Color(0xFFE0E0E0)).padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            // Each header weight must match the BodyCell weight at the same position, or the
            // header will not line up with the rows beneath it.
            HeaderCell("DAY", 0.12f); HeaderCell("DATE", 0.20f); HeaderCell("မနက်/ညနေ", 0.24f)
            HeaderCell("ငွေ", 0.20f); HeaderCell("\u1021\u101b\u1030\u1036\u1038/\u1021\u1019\u103c\u1010\u103a", 0.24f)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A day with no sessions produces an empty Column and takes no visible row. A day's
            // own dayProfit is not shown here; it appears only in the copied text.
            items(rsp.rows) { row ->
                // One line per session; day and date only on the first line
                Column {
                    row.sessions.forEachIndexed { idx, s ->
                        Row(Modifier.fillMaxWidth()) {
                            // Day and date are printed only on a day's first session line, so
                            // later sessions of the same day appear grouped under it.
                            BodyCell(if (idx == 0) row.day else "", 0.12f, fontWeight = FontWeight.Bold)
                            BodyCell(if (idx == 0) fmtDate(row.date) else "", 0.20f)
                            BodyCell(s.sessionName, 0.24f)
                            BodyCell(s.winningNumber, 0.20f)
                            BodyCell(formatSigned(s.profitLoss), 0.24f, color = colorFor(s.profitLoss))
                        }
                    }
                }
            }
        }
        Divider()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("စုစုပေါင်း", fontWeight = FontWeight.Bold)
            Text(formatSigned(rsp.totalProfit), color = colorFor(rsp.totalProfit), fontWeight = FontWeight.Bold)
        }
    }
}
/**
 * The RowScope receiver is what makes Modifier.weight usable, so these cells can only be called
 * inside a Row.
 */
@Composable private fun RowScope.HeaderCell(text: String, weight: Float) {
    Text(text, modifier = Modifier.weight(weight), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, fontSize = 11.sp)
}
@Composable private fun RowScope.BodyCell(text: String, weight: Float, fontWeight: FontWeight = FontWeight.Normal, color: Color = Color.Unspecified) {
    Text(text, modifier = Modifier.weight(weight), fontWeight = fontWeight, textAlign = TextAlign.Center, color = color, fontSize = 12.sp)
}
/**
 * Null gives an empty string. Negatives are formatted from the absolute value with an explicit
 * minus, and positive values get no plus sign, unlike the clipboard text.
 */
fun formatSigned(value: Int?): String { if (value == null) return ""; val df = DecimalFormat("#,###"); return if (value < 0) "-${df.format(abs(value))}" else df.format(value) }
/**
 * Zero counts as a gain and is shown green; only negative values are red, and null keeps the
 * inherited text color.
 */
fun colorFor(value: Int?): Color = if (value == null) Color.Unspecified else if (value >= 0) Color(0xFF2E7D32) else Color(0xFFD32F2F)
suspend fun fetchRangeSummary(context: Context, startDate: String, endDate: String, isAdmin: Boolean, userId: Int, subUserId: Int = 0): RangeSummaryResponse? {
    // The sub_user_id parameter is added only for a positive id. The dates are passed as given, in
    // the yyyy-MM-dd form produced by computeWeek.
    val url = "${Backend.url}get_account_summary_range.php?user_id=${userId}&is_admin=${if (isAdmin) 1 else 0}&start_date=${startDate}&end_date=${endDate}" + if (subUserId > 0) "&sub_user_id=$subUserId" else ""
    return withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            // Connecting and reading each time out after 10 seconds; a timeout is caught below and
            // turns into null.
            conn = URL(url).openConnection() as HttpURLConnection; conn.requestMethod = "GET"; conn.connectTimeout = 10000; conn.readTimeout = 10000
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            val body = conn.inputStream.bufferedReader().use { it.readText() }; val json = JSONObject(body)
            // A missing or false success flag is treated like a failed request.
            if (!json.optBoolean("success")) return@withContext null
            // The data object, its rows and each row's sessions are required, and getJSONObject or
            // getJSONArray throws if one is absent, which ends in null. Scalar fields use opt
            // defaults, so missing numbers become 0 and missing strings become empty.
            val data = json.getJSONObject("data"); val rowsJson = data.getJSONArray("rows"); val rows = mutableListOf<RangeDayRow>()
            for (i in 0 until rowsJson.length()) {
                val r = rowsJson.getJSONObject(i); val sessionsJson = r.getJSONArray("sessions"); val sessions = mutableListOf<RangeSession>()
                for (j in 0 until sessionsJson.length()) { val s = sessionsJson.getJSONObject(j); sessions.add(RangeSession(s.optInt("session_id", 0), s.optString("session_name", ""), s.optInt("profit_loss", 0), s.optString("winning_number", ""))) }
                rows.add(RangeDayRow(r.optString("day", ""), r.optString("date", ""), sessions, r.optInt("day_profit", 0)))
            }
            // The range stored in the response is the one that was requested, not one read back
            // from the server.
            RangeSummaryResponse(rows, data.optInt("total_profit", 0), startDate, endDate)
        } catch (e: Exception) { Log.e("RangeSummary", "error: ${e.message}", e); null } finally { conn?.disconnect() }
    }
}
// Format date dd.mm.yyyy
fun fmtDate(d: String): String {
    // Text that does not parse as an ISO local date is returned unchanged, so the callers show the
    // raw server value.
    return try {
        val ld = LocalDate.parse(d)
        "%02d.%02d.%04d".format(ld.dayOfMonth, ld.monthValue, ld.year)
    } catch (_: Exception) { d }
}
