/*
 * Shows a signed-in user's weekly sales statement. The activity reads the stored user ID and hands
 * it to a Compose screen. The screen derives a Sunday-to-Saturday range from a base date, fetches
 * that week's per-day, per-session sales and commission from the backend on an IO thread, and
 * draws them as a table with totals. Moving the base date back one week changes the range, and the
 * range is a key of the fetch effect, so the effect runs again. Loading, error and data are
 * separate screen state, and only one of them is drawn at a time, with loading checked first.
 */
package com.bravotix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MyAccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing ID falls back to 0. fetchMyAccount rejects that before making any request, so
        // the screen then shows its error message.
        val userId = getSharedPreferences(
            "UserPrefs",
            MODE_PRIVATE
        ).getInt("USER_ID", 0)

        setContent {
            MaterialTheme {
                Surface {
                    // onBack finishes the activity, so the toolbar arrow returns to whatever
                    // screen launched it.
                    MyAccountScreen(
                        userId = userId,
                        onBack = { finish() }
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyAccountScreen(
    userId: Int,
    onBack: () -> Unit
) {
    // baseDate starts at today and only moves backwards. remember keeps it across recompositions
    // but not across recreation of the activity.
    var baseDate by remember { mutableStateOf(LocalDate.now()) }
    // The range is recomputed only when baseDate changes. start and end are ISO yyyy-MM-dd
    // strings, used both as query parameters and as effect keys.
    val (start, end) = remember(baseDate) { calcWeekRange(baseDate) }

    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<MyAccountResponse?>(null) }

    // Keyed on userId and both dates, so a new week cancels any running fetch and starts another.
    // error is cleared first; old data is kept but hidden behind the spinner until the response
    // arrives.
    LaunchedEffect(userId, start, end) {
        isLoading = true
        error = null

        val rsp = withContext(Dispatchers.IO) {
            fetchMyAccount(userId, start, end)
        }

        // data is assigned even when it is null, so a failed week does not leave the previous
        // week's table on screen.
        data = rsp
        if (rsp == null) {
            // Every failure arrives here as the same null: a bad ID, a non-200 status, success
            // false, or a parse or network exception. The message therefore cannot tell them
            // apart.
            error = "ဒေတာ မရနိုင်ပါ"
        }
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My Statement") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {

            // Week range with a button to step back one week
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "${fmtDate(start)} မှ ${fmtDate(end)}", fontWeight = FontWeight.Bold, fontSize = 14.sp,
                    modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                // Only backward navigation exists. Each press subtracts seven days from baseDate,
                // which shifts both ends of the range by exactly one week.
                IconButton(onClick = {
                    baseDate = baseDate.minusWeeks(1)
                }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "prev") }
            }

            // The branches are checked in order, so the spinner hides any stale error or data
            // while a fetch runs.
            if (isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (error != null) {
                // error is a delegated state property and cannot be smart-cast, hence the elvis
                // fallback here and the !! below after the null check.
                Text(text = error ?: "", color = Color.Red)
            } else if (data != null) {
                MyAccountTable(data!!)
            }
        }
    }
}

@Composable
private fun MyAccountTable(rsp: MyAccountResponse) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Header row
        val headerBg = Color(0xFFE0E0E0)
        // These header weights must match the body cell weights so the columns line up. The five
        // weights sum to 1.0 and split the full row width.
        Row(Modifier.fillMaxWidth().background(headerBg).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            HeaderCell("DAY", 0.12f)
            HeaderCell("DATE", 0.20f)
            HeaderCell("ရောင်းချိန်", 0.14f)
            HeaderCell("ရောင်းကြေး", 0.27f)
            HeaderCell("ကော်မရှင်", 0.27f)
        }

        // Day rows
        LazyColumn(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each day is one row. Its sessions are joined with newlines within each column, so
            // the n-th line of the time, sales and commission cells belongs to the same session. A
            // day with no sessions shows empty cells.
            items(rsp.rows) { row ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    BodyCell(row.dayName, 0.12f, FontWeight.Bold)
                    BodyCell(fmtDate(row.date), 0.20f)
                    BodyCell(row.sessions.joinToString("\n") { getTimeAbbrev(it.sessionName) }, 0.14f)
                    BodyCell(row.sessions.joinToString("\n") { formatNumber(it.sales) }, 0.27f)
                    BodyCell(row.sessions.joinToString("\n") { formatNumber(it.commission) }, 0.27f)
                }
            }
        }

        // The totals come from the backend's total fields and are not summed from the rows, so
        // they show whatever the server sent.
        Divider()
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(text = "စုစုပေါင်း", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                Text(text = "( ရောင်းကြေး ) ${formatNumber(rsp.totalSales)} ကျပ်", color = Color(0xFF1E88E5), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(text = "( ကော်မရှင်ခ ) ${formatNumber(rsp.totalCommission)} ကျပ်", color = Color(0xFFF57C00), fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
        }
    }
}

@Composable
private fun RowScope.HeaderCell(text: String, weight: Float) {
    Text(text = text, fontWeight = FontWeight.Bold, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(weight))
}

@Composable
private fun RowScope.BodyCell(text: String, weight: Float, fontWeight: FontWeight = FontWeight.Normal, color: Color = Color.Unspecified) {
    // The Unspecified default leaves the text color to the current style and content color.
    Text(text = text, color = color, fontSize = 12.sp, fontWeight = fontWeight, textAlign = TextAlign.Center, modifier = Modifier.weight(weight))
}

/**
 * Null becomes "0". Otherwise thousands are grouped: 1234567 formats as 1,234,567, using the
 * default locale's separator.
 */
private fun formatNumber(v: Int?): String {
    if (v == null) return "0"
    val df = DecimalFormat("#,###")
    return df.format(v)
}

/**
 * The checks are ordered, so a name containing the first marker maps to AM even if it also
 * contains the second. Names with neither marker, including an empty name, are shown unchanged.
 */
private fun getTimeAbbrev(session: String): String {
    return when {
        session.contains("မနက်") -> "AM"
        session.contains("ည") -> "PM"
        else -> session
    }
}

/**
 * with(SUNDAY) moves to the Sunday ending the Monday-based ISO week, which is forward in time. For
 * a Wednesday that Sunday is four days later; minus one week gives the Sunday three days before,
 * and Saturday is six days after that. A Sunday base stays put with no subtraction, so it starts
 * its own week.
 */
private fun calcWeekRange(base: LocalDate): Pair<String, String> {
    // Week Sunday..Saturday
    val sunday = base.with(DayOfWeek.SUNDAY).minusWeeks(if (base.dayOfWeek == DayOfWeek.SUNDAY) 0 else 1)
    val saturday = sunday.plusDays(6)
    return sunday.toString() to saturday.toString() // YYYY-MM-DD
}

/**
 * Returns a parsed statement, or null for every failure. It switches to Dispatchers.IO itself, so
 * callers may invoke it from any coroutine context.
 */
private suspend fun fetchMyAccount(userId: Int, startDate: String, endDate: String): MyAccountResponse? {
    // Non-positive IDs, including the stored 0 default, skip the network entirely.
    if(userId <=0) return null
    val url = "${Backend.url}get_user_weekly_sales.php?user_id=$userId&start_date=$startDate&end_date=$endDate"
    return withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // There are ten-second limits for connecting and for each read. A timeout throws and
            // is caught below.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            val code = conn.responseCode
            // Any status other than 200 yields null; the finally block still disconnects.
            if (code != 200) return@withContext null
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val obj = JSONObject(text)
            // A missing success flag counts as false.
            val success = obj.optBoolean("success", false)
            if (!success) return@withContext null
            // data, rows and each sessions array are required: getJSONObject and getJSONArray
            // throw when they are absent, and the catch turns that into null. Scalar fields use
            // opt defaults, so a missing sale reads as 0 and a missing name as an empty string.
            val data = obj.getJSONObject("data")
            val rows = data.getJSONArray("rows")
            val daysList = ArrayList<MyAccountDay>()
            for (i in 0 until rows.length()) {
                val r = rows.getJSONObject(i)
                val sessionsArr = r.getJSONArray("sessions")
                val sessions = ArrayList<MyAccountSession>()
                for (j in 0 until sessionsArr.length()) {
                    val s = sessionsArr.getJSONObject(j)
                    sessions.add(
                        MyAccountSession(
                            sessionId = s.optString("session_id", ""),
                            sessionName = s.optString("session_name", ""),
                            sales = s.optInt("sales", 0),
                            commission = s.optInt("commission", 0)
                        )
                    )
                }
                daysList.add(
                    MyAccountDay(
                        dayName = r.optString("day", ""),
                        date = r.optString("date", ""),
                        sessions = sessions
                    )
                )
            }
            MyAccountResponse(
                rows = daysList,
                totalSales = data.optInt("total_sales", 0),
                totalCommission = data.optInt("total_commission", 0)
            )
        } catch (e: Exception) {
            Log.e("MyAccountUser", "error: ${e.message}", e)
            null
        } finally {
            // This runs on every path, including the early returns from inside the try and the
            // exception path.
            conn?.disconnect()
        }
    }
}
