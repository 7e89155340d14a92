/*
 * Shows the ledger's settings page and, from the same composable, swaps in the payout, profit
 * estimate or number detail screen by switching a remembered page string. SettingsPage refreshes
 * the sales-time data on the IO dispatcher and then snapshots the commission and compensation
 * rates and both winning numbers from AppState into one SessionInfo. The number typed on the
 * settings page is held in SettingsScreen, so it is still there after returning from the detail
 * screen.
 */
package com.bravotix.accounts

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravotix.fmtDate
import com.bravotix.ledger.AppState
import com.bravotix.ledger.NumberDetailScreen
import com.bravotix.ledger.PayoutScreen
import com.bravotix.ledger.ProfitEstimatorScreen
import com.bravotix.store.SalesTimeStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Taken as one snapshot so all four values appear together; it stays null until the first load
 * finishes.
 */
private data class SessionInfo(val commissionRate: Int, val compensationRate: Float, val morning: String, val evening: String)

/** The ledger's start: the session's rates and winning numbers, and the way to the payout, profit estimate and number detail. */
@Composable
fun SettingsScreen(state: AppState, onBack: () -> Unit) {
    /**
     * Expected values are "settings", "payout", "profit" and "number"; any other value falls
     * through to the settings page.
     */
    var page by remember { mutableStateOf("settings") }
    var number by remember { mutableStateOf("") }
    /**
     * Shared by the three sub-screens and the system back gesture, and always returns to the
     * settings page.
     */
    val back = { page = "settings" }
    /**
     * Enabled only on a sub-page, so on the settings page itself the system back goes to whatever
     * handles it outside this screen.
     */
    BackHandler(enabled = page != "settings", onBack = back)
    when (page) {
        "payout" -> PayoutScreen(appState = state, onBack = back)
        "profit" -> ProfitEstimatorScreen(appState = state, onBack = back)
        "number" -> NumberDetailScreen(appState = state, number = number, onBack = back)
        else -> SettingsPage(state, number, { number = it }, { page = it }, onBack)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsPage(state: AppState, number: String, onNumber: (String) -> Unit, open: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Read once per composition; an unset name shows as an empty string.
    val sessionName = remember { context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("SELECTED_SESSION_NAME", "") ?: "" }
    var info by remember { mutableStateOf<SessionInfo?>(null) }
    // Keyed on refreshKey, so the load runs again whenever that key changes, cancelling any run
    // still in progress.
    LaunchedEffect(state.refreshKey) {
        // The fetch's return value is discarded; only its effect matters before AppState is read.
        info = withContext(Dispatchers.IO) {
            SalesTimeStore.fetchSalesTimesFromBackend(context)  // AppState's rates and winning numbers read its cache
            SessionInfo(state.settings.commissionRate, state.settings.compensationRate, state.winningNumber.morning, state.winningNumber.evening)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ငွေစာရင်း", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF192A56), titleContentColor = Color.White)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "နေ့စွဲ : ${fmtDate(state.currentDateString)} ($sessionName)",
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().background(Color(0xFFDCDDE1)).padding(8.dp)
            )
            // Copied to a local so all four labels read the same snapshot within one
            // recomposition.
            val i = info
            // Before the load finishes, each label shows with an empty value.
            Text("ကော်မရှင် : ${i?.commissionRate ?: ""} %", fontSize = 16.sp)
            // toInt truncates, so a rate of 8.5 shows as 8.
            Text("လျော်ကြေး : ${i?.compensationRate?.toInt() ?: ""} ဆ", fontSize = 16.sp)
            Text("မနက် : ${i?.morning ?: ""}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("ညနေ : ${i?.evening ?: ""}", fontSize = 16.sp, fontWeight = FontWeight.Bold)

            // open sets the page in SettingsScreen, which then composes PayoutScreen in place of
            // this page.
            Button(onClick = { open("payout") }, modifier = Modifier.fillMaxWidth()) { Text("ပေးဆပ်ရန်") }
            Button(onClick = { open("profit") }, modifier = Modifier.fillMaxWidth()) { Text("ခန့်မှန်းအမြတ်/အရှုံး") }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = number,
                    onValueChange = onNumber,
                    label = { Text("ဂဏန်း", fontSize = 12.sp) },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // A blank or whitespace-only entry is ignored, so NumberDetailScreen never opens
                // without a number; other text is passed on as typed.
                Button(onClick = { if (number.isNotBlank()) open("number") }) { Text("ကြည့်မည်") }
            }
        }
    }
}
