/*
 * Renders three Compose screens over the ledger for one date and sales session: a payout table of
 * totals per number, a per-number list of customer names and amounts, and a per-number profit or
 * loss estimate. PayoutScreen clears the ledger cache and then loads number totals through
 * loadAggregated on the IO dispatcher. It sorts them, keeps positive amounts that match a prefix
 * filter, and lifts the winning number from loadWinningNumber to the top. NumberDetailScreen first
 * pulls sub-users and vouchers from the backend, then reads matching items from appState.allLists.
 * ProfitEstimatorScreen turns appState.aggregatedNumbersForToday and the session's commission and
 * multiplier into profit rows. The screens share appState's refreshKey, currentDateString and
 * currentTime as reload keys, SellerPrefs for the selected date and session id, and the
 * "UserPrefs" session name shown in the headers.
 */
package com.bravotix.ledger

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravotix.CommissionActivity
import com.bravotix.store.CommissionStore
import com.bravotix.store.LedgerDataStore
import com.bravotix.store.SalesTimeStore
import com.bravotix.store.SellerPrefs
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows totals per number as a table. Data moves from the ledger load through sort, filter and
 * winning-number reorder before it is drawn, and the footer, print and PDF actions all read the
 * filtered list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayoutScreen(
    appState: AppState,
    onBack: () -> Unit
) {
    // Both UI states live only in remember, so the sort mode and filter reset whenever the screen
    // leaves composition.
    var sortByAmount by remember { mutableStateOf(true) } // true = sort by amount, false = sort by number
    var numberFilter by remember { mutableStateOf("") } // Search filter for numbers
    
    // Get date and sales time from SharedPreferences
    val context = LocalContext.current
    // Read again on every recomposition. These values key the winning-number effect and the
    // header, while the ledger load below is keyed on appState's date and time instead.
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val salesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    
    // Get session name from SharedPreferences
    val userPrefs = remember { context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE) }
    // Has no remember key, so the name is read once when the screen enters composition. A missing
    // entry falls back to the default passed here.
    val salesTimeName = remember { userPrefs.getString("SELECTED_SESSION_NAME", "") ?: "" }
    
    // Format date to dd-MM-yyyy
    val formattedDate = remember(selectedDate) {
        // The stored date is expected as yyyy-MM-dd and shown as dd-MM-yyyy. A string that
        // SimpleDateFormat cannot parse throws ParseException, which is caught so the raw text is
        // shown as it is.
        try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val date = inputFormat.parse(selectedDate)
            date?.let { outputFormat.format(it) } ?: selectedDate
        } catch (e: Exception) {
            selectedDate
        }
    }
    
    // Holds pairs of number and summed amount. It starts empty and isLoading starts true, so the
    // spinner rather than an empty table shows until the first load ends.
    val aggregatedData = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }

    // Load data when date, time, or refresh key changes
    LaunchedEffect(appState.refreshKey, appState.currentDateString, appState.currentTime) {
        // Set again on every key change so the list is swapped for the spinner during a refresh.
        isLoading.value = true
        // Clear cache for the specific date and time before loading
        val sessionId = appState.currentTime.toIntOrNull() ?: 0
        // Runs before the IO load, so the load that follows starts from a cache emptied for this
        // date and session.
        LedgerDataStore.clearCacheForDate(appState.currentDateString, sessionId)
        // Load data for the specific date and time
        aggregatedData.value = withContext(Dispatchers.IO) {
            // If a key changes while this runs, LaunchedEffect cancels the coroutine and
            // withContext throws on return. The stale result is then never assigned and a fresh
            // load starts.
            loadAggregated(appState)
        }
        isLoading.value = false
    }

    // Sort data based on toggle state
    val sortedData = remember(aggregatedData.value, sortByAmount) {
        // Amount mode sorts largest first. Number mode compares strings, so "10" sorts before "9".
        if (sortByAmount) {
            aggregatedData.value.sortedByDescending { it.second }
        } else {
            aggregatedData.value.sortedBy { it.first }
        }
    }
    
    // Filter data based on number filter
    // Also filter out entries with zero amounts
    val filteredData = remember(sortedData, numberFilter) {
        // A blank filter, including spaces only, keeps every entry with a positive amount. Zero
        // and negative amounts are dropped in both branches.
        if (numberFilter.isBlank()) {
            sortedData.filter { it.second > 0 }
        } else {
            // A prefix match, so filter "1" keeps "12" and "15" but not "21". The extra descending
            // sort means a non-blank filter always orders by amount, whatever the sort toggle
            // says.
            sortedData.filter { (number, amount) -> 
                number.startsWith(numberFilter) && amount > 0
            }
            .sortedByDescending { it.second } // Sort filtered results by highest amount
        }
    }
    
    // Load winning number
    val winningNumber = remember { mutableStateOf<String>("") }
    // Keyed on the SellerPrefs date and session plus refreshKey, separate from the ledger load
    // above. The two loads can finish in either order, and displayData recomputes whichever lands
    // last.
    LaunchedEffect(selectedDate, salesTimeId, appState.refreshKey) {
        winningNumber.value = withContext(Dispatchers.IO) {
            loadWinningNumber(context, selectedDate, salesTimeId)
        }
    }
    
    // Reorder data to put winning number at top
    val displayData = remember(filteredData, winningNumber.value) {
        // The winning row is lifted only if it survived filtering. For example, with winning
        // number "27", filter "2" puts its row first, while filter "3" or a zero amount leaves it
        // out entirely.
        if (winningNumber.value.isNotBlank()) {
            val winningEntry = filteredData.firstOrNull { it.first == winningNumber.value }
            if (winningEntry != null) {
                // Put winning number at top, then rest of the list (excluding winning number)
                listOf(winningEntry) + filteredData.filter { it.first != winningNumber.value }
            } else {
                filteredData
            }
        } else {
            // filteredData is already in the toggle's order, so this re-sort keeps the same order.
            // With a winning number set, the rows after it keep filteredData's order unchanged.
            if (sortByAmount) filteredData.sortedByDescending { it.second } else filteredData
        }
    }
    
    // Keyed on filteredData, so the footer total follows the number filter. Moving the winning
    // number does not change it.
    val totalAmount = remember(filteredData) {
        filteredData.sumOf { it.second }
    }

    // The top bar holds back, sort toggle, print and PDF actions. The body stacks the header box,
    // the table header, the list or spinner, and the summary footer.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("ပေးဆပ်ရန်", color = Color.White)
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { 
                        sortByAmount = !sortByAmount
                    }) {
                        // Flipping sortByAmount re-runs the sortedData remember, and everything
                        // derived from it follows.
                        Icon(
                            imageVector = Icons.Default.Sort,
                            contentDescription = "Toggle Sort",
                            tint = Color.White
                        )
                    }
                    // Always show Bluetooth printer icon
                    IconButton(onClick = {
                        val payoutText = buildPayoutText(context, filteredData, totalAmount)
                        BluetoothPrintHelper.printPayout(context, payoutText)
                    }) {
                        Icon(
                            imageVector = Icons.Default.BluetoothAudio,
                            contentDescription = "Print Payout",
                            tint = Color.White
                        )
                    }
                    IconButton(onClick = {
                        val payoutText = buildPayoutText(context, filteredData, totalAmount)
                        PdfShareHelper.createTextPdfAndShareToMessenger(context, payoutText)
                    }) {
                        Icon(
                            imageVector = Icons.Default.PictureAsPdf,
                            contentDescription = "Export as PDF",
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        containerColor = Color(0xFFF5F6FA) // Light grey background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Top box: date, salesTime, and filter input
            val inputBg = Color(0xFFDCDDE1)
            // The date text takes weight 1f and the filter field 0.5f, so they split the free
            // width two to one.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(inputBg)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Shows the formatted SellerPrefs date together with the session name read once
                // from UserPrefs.
                Text(
                    text = "နေ့စွဲ : ${formattedDate} (${salesTimeName})",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Stores the raw input without trimming. A leading space makes the text non-blank,
                // and then no number starts with it, so the table comes up empty.
                OutlinedTextField(
                    value = numberFilter,
                    onValueChange = { numberFilter = it },
                    label = {
                        Text(
                            text = "ဂဏန်း",
                            fontSize = 12.sp
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.weight(0.5f)
                )
            }

            // Table header - dark background, white text, centered
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Both header cells use weight 1f to match the two equal columns of the data rows.
                Text(
                    text = "ဂဏန်းများ",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "ပမာဏ",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
            }

            // The spinner covers only the ledger load. The winning-number load has no indicator,
            // so the highlight can appear after the list.
            if (isLoading.value) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f)
                ) {
                    // The blank check makes sure an unset winning number never highlights a row.
                    items(displayData) { (number, amount) ->
                        val isWinningNumber = winningNumber.value.isNotBlank() && number == winningNumber.value
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (isWinningNumber) Color(0xFFFFEB3B) // Yellow background for winning number
                                    else Color.Transparent
                                )
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = number,
                                fontWeight = if (isWinningNumber) FontWeight.Bold else FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.weight(1f)
                            )
                            Text(
                                text = amount.toString(),
                                fontWeight = if (isWinningNumber) FontWeight.Bold else FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }

            // Summary row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Counts rows in filteredData, so the winning-number reorder does not change the
                // count.
                Text(
                    text = "အကွက်ရေ: ${filteredData.size}",
                    modifier = Modifier.padding(start = 16.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "စုစုပေါင်း: $totalAmount",
                    modifier = Modifier.padding(end = 16.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Lists each customer name and amount recorded for one number on the selected date and session. It
 * refreshes the backend data before it reads appState.allLists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NumberDetailScreen(
    appState: AppState,
    number: String,
    onBack: () -> Unit
) {
    // Get date and sales time from SharedPreferences
    val context = LocalContext.current
    // These SellerPrefs values both key produceState and pick the lists to read, so a change in
    // either reloads the entries.
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val salesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    
    // Get session name from SharedPreferences
    val userPrefs = remember { context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE) }
    val salesTimeName = remember { userPrefs.getString("SELECTED_SESSION_NAME", "") ?: "" }
    
    // Format date to dd-MM-yyyy
    val formattedDate = remember(selectedDate) {
        try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val date = inputFormat.parse(selectedDate)
            date?.let { outputFormat.format(it) } ?: selectedDate
        } catch (e: Exception) {
            selectedDate
        }
    }
    
    // Get names and amounts for the specific number, filtered by current date and sales time
    // Also filter out entries with zero amounts
    val entries by produceState(emptyList<Pair<String, Int>>(), selectedDate, salesTimeId, number) {
        // produceState is keyed on date, session and number but not refreshKey. A refresh
        // elsewhere does not recompute these entries while the keys stay the same.
        value = withContext(Dispatchers.IO) {
            // A session id that is not an integer becomes 0 for the backend calls, while the list
            // filter below still compares the raw string.
            val sessionId = salesTimeId.toIntOrNull() ?: 0
            // Sub-users are fetched only when the static commission list is empty. The voucher
            // loop that follows depends on that list holding entries.
            if (CommissionActivity.staticCommissionList.isEmpty()) LedgerDataStore.loadSubUsersFromBackend(context, selectedDate, sessionId)
            // Iterates over a snapshot taken by toList and fetches vouchers one commission id
            // after another for the same date and session.
            CommissionActivity.staticCommissionList.toList().forEach { CommissionStore.loadVouchersFromBackend(context, it.commissionId, selectedDate, sessionId) }
            // Compares date and time as exact strings with the SellerPrefs values. Rows are not
            // summed per customer, so two lists from one customer with 100 and 50 on this number
            // show as two rows.
            appState.allLists
                .filter { it.date == selectedDate && it.time == salesTimeId }
                .flatMap { listEntry -> 
                    listEntry.items.filter { (itemNumber, amount) -> itemNumber == number && amount > 0 }
                        .map { (_, amount) -> listEntry.customerName to amount }
                }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "ပေးဆပ်ရန်", 
                        color = Color.White,
                        fontSize = 20.sp
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Top box: date, salesTime, and number
            val inputBg = Color(0xFFDCDDE1)
            // SpaceBetween pushes the date to the start and the selected number to the far end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(inputBg)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "နေ့စွဲ : ${formattedDate} (${salesTimeName})",
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = number,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp
                )
            }

            // Table header - dark background, white text, centered
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "အမည်",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "ပမာဏ",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
            }

            // The list starts empty until produceState delivers a value. There is no spinner, so
            // an empty table shows during the backend calls.
            LazyColumn(
                modifier = Modifier.weight(1f)
            ) {
                items(entries) { (name, amount) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = name,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            text = amount.toString(),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Estimates the house result if each number wins, using one commission figure taken from the whole
 * day's total.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfitEstimatorScreen(
    appState: AppState,
    onBack: () -> Unit
) {
    // Read commission percent and multiplier for selected session
    val context = LocalContext.current
    // Settings are matched by session id. When no sales time matches, commission falls back to
    // 10.0 percent and the multiplier to 80.
    val salesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    val salesTimes = remember { SalesTimeStore.getSalesTimes(context) }
    val currentSales = salesTimes.find { it.id == salesTimeId }
    val commissionPercent = currentSales?.commission ?: 10.0
    val multiplier = currentSales?.multiplier ?: 80

    // Aggregate per number for current date/time (re-aggregate when underlying data changes)
    val aggregated by produceState(emptyList<Pair<String, Int>>(), appState.refreshKey, appState.currentDateString, appState.currentTime) {
        // Takes a sorted snapshot of the aggregate on IO each time refreshKey, date or time
        // changes.
        value = withContext(Dispatchers.IO) { appState.aggregatedNumbersForToday.toList().sortedBy { it.first } }
    }

    // Total for commission computation
    val totalAmount = remember(aggregated) { aggregated.sumOf { it.second } }

    // Compute commission once based on total
    val commissionTotal = remember(totalAmount, commissionPercent) { (totalAmount * commissionPercent / 100.0).toInt() }
    
    // Compute net after commission (total - commission) using integer, same method as commission
    val netAfterCommission = remember(totalAmount, commissionTotal) { totalAmount - commissionTotal }

    // Prepare profit estimation rows
    val profitRows = remember(aggregated, commissionPercent, multiplier, netAfterCommission) {
        // Rows with a zero or negative amount are dropped before profit is computed.
        aggregated
            .filter { it.second > 0 } // only include non-zero amounts
            .map { (number, amount) ->
                val numPayout = amount * multiplier
                    // The profit is the whole net pool minus this number's payout. With net 950
                    // and multiplier 80, an amount of 5 pays 400 for a profit of 550, while an
                    // amount of 20 pays 1600 for a profit of -650.
                    val profit = netAfterCommission - numPayout  // Use netAfterCommission (total - commission)
                    Triple(number, amount, profit)
            }
            .sortedByDescending { it.second } // Sort by highest amount first
    }

    // Recomputed on each recomposition without remember. Rows with a profit of exactly 0 count
    // toward neither sum, and totalLoss is zero or negative.
    val totalProfit = profitRows.filter { it.third > 0 }.sumOf { it.third }
    val totalLoss = profitRows.filter { it.third < 0 }.sumOf { it.third }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ခန့်မှန်းအမြတ်/အရှုံး", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Header row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "ဂဏန်းများ",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "ပမာဏ",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "အရှုံး/အမြတ်",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
            }

            // Each row shows number, amount and signed profit in three equal-weight columns
            // matching the header.
            LazyColumn(
                modifier = Modifier.weight(1f)
            ) {
                items(profitRows) { (number, amount, profit) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = number,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            text = amount.toString(),
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f)
                        )
                        // Only a strictly positive profit is green, so a profit of 0 shows in the
                        // loss colour.
                        Text(
                            text = profit.toString(),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            color = if (profit > 0) Color(0xFF4CAF50) else Color(0xFFF44336),
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

            }

            // Footer - directly below list
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Profit row - FFF176 background
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFF176))
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Shows the sum of all positive per-number outcomes on the yellow row.
                    Text(
                        text = "အမြတ် = $totalProfit",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Bold
                    )
                }
                
                // Loss row - FFCDD2 background
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFCDD2))
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Shows the negative sum with its minus sign on the red row.
                    Text(
                        text = "အရှုံး = $totalLoss",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFD32F2F),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
