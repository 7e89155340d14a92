/*
 * Shows one seller's account summary for the date and session saved in preferences. It reads those
 * keys once, fetches per-sub-user AccountSummary rows on the IO dispatcher, and renders them as a
 * seven-column table followed by total lines. Three pieces of Compose state (rows, isLoading,
 * error) decide which one of spinner, message or table is shown. The totals come from summaryOf on
 * the same rows the table draws, so they match the rows on screen.
 */
package com.bravotix

import android.content.Context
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravotix.store.AccountDataStore
import com.bravotix.store.SellerPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The back icon button of the summary screens' top bars. */
@Composable
fun BackBtn(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SummaryScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Read inside remember, so the date and session stay fixed while this screen stays composed;
    // changing the saved selection elsewhere does not refresh it.
    val date = remember { SellerPrefs.getSelectedDate(context) }
    val sessionId = remember { SellerPrefs.getCurrentSalesTimeId(context) }
    val prefs = remember { context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE) }
    // A missing USER_ID yields 0, which is still sent to the fetch as the string "0".
    val userId = remember { prefs.getInt("USER_ID", 0) }
    val sessionName = remember { prefs.getString("SELECTED_SESSION_NAME", "") ?: "" }

    // With isLoading starting false and error null, the first frame shows an empty table until the
    // effect below switches to loading.
    var rows by remember { mutableStateOf<List<AccountDataStore.AccountSummary>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Its three keys are remembered values that do not change, so this effect runs once when the
    // screen enters composition.
    LaunchedEffect(date, sessionId, userId) {
        isLoading = true; error = null
        // The same date is passed as both ends of the range, so only that one day is summarised
        // for the session.
        rows = withContext(Dispatchers.IO) { AccountDataStore.fetchAccountSummary(context, userId.toString(), date, date, sessionId, 0) }
        // An empty list counts as the error state, so a session with no rows shows the red message
        // instead of an empty table.
        if (rows.isEmpty()) error = "ဒေတာ မရနိုင်ပါ"
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("စာရင်းချုပ်", fontWeight = FontWeight.Bold, fontSize = 20.sp) },
                navigationIcon = { BackBtn(onClose) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("${fmtDate(date)} ($sessionName)", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // Loading takes precedence over error, and error over the table; the spinner's box
            // fills the rest of the column.
            if (isLoading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else if (error != null) Text(error ?: "", color = Color.Red)
            else SummaryTable(rows, summaryOf(rows))
        }
    }
}

/** Totals of the per-sub-user rows; the fields the rows can't give keep their defaults. */
private fun summaryOf(rows: List<AccountDataStore.AccountSummary>) = SummaryData(
    totalSales = rows.sumOf { it.totalAmount },
    commission = rows.sumOf { it.commissionAmount },
    netAfterCommission = rows.sumOf { it.afterCommission },
    winningPayout = rows.sumOf { it.winningPayout },
    winningAmount = rows.sumOf { it.winningAmount },
    netProfitLoss = rows.sumOf { it.profitLoss },
    winningNumber = rows.firstOrNull { it.winningNumber.isNotBlank() }?.winningNumber ?: ""
)

/**
 * Lays out a grey header row, a scrolling list with one row per sub-user, then the total lines
 * under a divider.
 */
@Composable
private fun SummaryTable(rows: List<AccountDataStore.AccountSummary>, total: SummaryData) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth().background(Color(0xFFE0E0E0)).padding(vertical = 6.dp)) {
            // The seven header labels pair by position with the seven body cells of each row, so
            // adding or reordering a column means changing both together.
            HeaderCell("အမည်"); HeaderCell("ရောင်းကြေး"); HeaderCell("ကော်မရှင်"); HeaderCell("ကော်မရှင်နုတ်")
            HeaderCell("ပေါက်ငွေ"); HeaderCell("လျော်ကြေး"); HeaderCell("အရှုံး/အမြတ်")
        }
        // weight with fill = false lets the list take only the height its rows need, up to what
        // the column has left, which keeps the total lines visible below it when there are many
        // rows.
        LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(rows) { r ->
                Row(Modifier.fillMaxWidth()) {
                    BodyCell(r.name, fontWeight = FontWeight.Bold); BodyCell(formatSigned(r.totalAmount)); BodyCell(formatSigned(r.commissionAmount))
                    BodyCell(formatSigned(r.afterCommission)); BodyCell(formatSigned(r.winningAmount)); BodyCell(formatSigned(r.winningPayout))
                    // Only the profit-or-loss cell gets a colour, chosen by colorFor from the
                    // row's profitLoss.
                    BodyCell(formatSigned(r.profitLoss), color = colorFor(r.profitLoss))
                }
            }
        }
        Divider()
        // The winning number is the first non-blank one among the rows, or an empty string when
        // none has one.
        TotalLine("ပေါက်ဂဏန်း", total.winningNumber)
        TotalLine("ရောင်းကြေး", formatSigned(total.totalSales))
        TotalLine("ကော်မရှင်", formatSigned(total.commission))
        TotalLine("ကော်မရှင်နုတ်", formatSigned(total.netAfterCommission))
        TotalLine("ပေါက်ငွေ", formatSigned(total.winningAmount))
        TotalLine("လျော်ကြေး", formatSigned(total.winningPayout))
        TotalLine("စုစုပေါင်း", formatSigned(total.netProfitLoss), colorFor(total.netProfitLoss))
    }
}

@Composable private fun TotalLine(label: String, value: String, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontWeight = FontWeight.Bold)
        Text(value, color = color, fontWeight = FontWeight.Bold)
    }
}
/**
 * weight(1f) needs the RowScope receiver and gives every header cell an equal share of the row
 * width.
 */
@Composable private fun RowScope.HeaderCell(text: String) {
    Text(text, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, fontSize = 10.sp)
}
/**
 * Uses the same equal weight as HeaderCell, so the body columns line up under the header labels.
 */
@Composable private fun RowScope.BodyCell(text: String, fontWeight: FontWeight = FontWeight.Normal, color: Color = Color.Unspecified) {
    Text(text, modifier = Modifier.weight(1f), fontWeight = fontWeight, textAlign = TextAlign.Center, color = color, fontSize = 11.sp)
}
