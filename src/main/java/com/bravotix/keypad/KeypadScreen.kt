package com.bravotix.keypad

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeypadScreen(
    subUserName: String = "",
    onClose: () -> Unit,
    onCommitSubmission: (List<Pair<String, Int>>, Int) -> Unit = KeypadScreenKeypadScreenClosure,
    checkClosedNumbers: ((List<Pair<String, Int>>, Boolean, (List<Pair<String, Int>>, List<Pair<String, Int>>, Boolean) -> Unit) -> Unit)? = null,
    copyToClipboard: ((String) -> Unit)? = null
) {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val date = dateFormat.format(Date())

    // Keypad / input state
    val numberInputState = remember { mutableStateOf("") }
    var numberInput by numberInputState
    val amountDigitsState = remember { mutableStateOf("") }
    var amountDigits by amountDigitsState
    val reverseAmountDigitsState = remember { mutableStateOf("") }
    var reverseAmountDigits by reverseAmountDigitsState
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    val totalAmountState = remember { mutableStateOf(0) }
    var totalAmount by totalAmountState
    val showKeywordsState = remember { mutableStateOf(false) }
    var showKeywords by showKeywordsState
    val selectedKeywordState = remember { mutableStateOf<String?>(null) }
    var selectedKeyword by selectedKeywordState
    val activeFieldState = remember { mutableStateOf(ActiveField.Number) }
    var activeField by activeFieldState
    val isReverseState = remember { mutableStateOf(false) }
    var isReverse by isReverseState
    val editingReverseState = remember { mutableStateOf(false) }
    var editingReverse by editingReverseState
    val amountUseSlashState = remember { mutableStateOf(false) }
    var amountUseSlash by amountUseSlashState
    val newAmountExpectedState = remember { mutableStateOf(true) }

    // Dialog state
    val showClosedDialogState = remember { mutableStateOf(false) }
    var showClosedDialog by showClosedDialogState
    val closedDialogItemsState = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    var closedDialogItems by closedDialogItemsState
    val nonClosedDialogItemsState = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    var nonClosedDialogItems by nonClosedDialogItemsState
    val isReverseForDialogState = remember { mutableStateOf(false) }
    var isReverseForDialog by isReverseForDialogState

    // Closed-numbers dialog
    if (showClosedDialog) {
        AlertDialog(
            onDismissRequest = { showClosedDialog = false },
            confirmButton = {
                if (isReverseForDialog && nonClosedDialogItems.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Button(
                            onClick = KeypadScreenKeypadScreenClosure3x1x1x1(showClosedDialogState),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
                        ) {
                            Text("Cancel")
                        }
                        Button(
                            onClick = KeypadScreenKeypadScreenClosure3x1x2x1(nonClosedDialogItemsState, displayEntries, totalAmountState, showClosedDialogState),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                        ) {
                            Text("Continue")
                        }
                    }
                } else {
                    Button(
                        onClick = KeypadScreenKeypadScreenClosure3x2x1(copyToClipboard, closedDialogItemsState, showClosedDialogState),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))
                    ) {
                        Text("Copy")
                    }
                }
            },
            dismissButton = {
                if (!isReverseForDialog || nonClosedDialogItems.isEmpty()) {
                    TextButton(onClick = KeypadScreenKeypadScreenClosure4x1x1(showClosedDialogState)) { Text("Close") }
                }
            },
            title = { Text("Closed numbers") },
            text = {
                Column {
                    for (item in closedDialogItems) {
                        val number = item.first
                        val amount = item.second
                        Text("$number = $amount", fontSize = 16.sp, modifier = Modifier.padding(vertical = 4.dp))
                    }
                }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = KeypadScreenKeypadScreenClosure6x1(subUserName, date),
                actions = KeypadScreenKeypadScreenClosure6x2(displayEntries, totalAmountState, onClose),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFF0F0F0))
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .background(Color(0xFFF0F0F0))) {

            Column(modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(8.dp)
                .background(Color.White, RoundedCornerShape(8.dp))
                .border(1.dp, Color.LightGray, RoundedCornerShape(8.dp))) {
                // Header
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1A237E))
                    .padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Text("\u1005\u1025\u103a", modifier = Modifier.weight(0.6f), color = Color.White)
                    Text("ဂဏန်း", modifier = Modifier.weight(1.4f), color = Color.White, textAlign = TextAlign.Center)
                    Text("ပမာဏ", modifier = Modifier.weight(1f), color = Color.White, textAlign = TextAlign.End)
                }

                val listState = rememberLazyListState()

                // Content
                if (displayEntries.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        Text("\u1005\u102c\u101b\u1004\u103a\u1038\u1011\u100a\u1037\u103a\u101b\u1014\u103a...", modifier = Modifier.align(androidx.compose.ui.Alignment.TopStart).padding(8.dp), color = Color.Gray)
                    }
                } else {
                    LaunchedEffect(displayEntries.size, KeypadScreenKeypadScreenClosure7x1x1x3x1(displayEntries, listState))
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp),
                        state = listState,
                        content = KeypadScreenKeypadScreenClosure7x1x1x4x1(displayEntries, totalAmountState)
                    )
                }
            }

            Row(modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A237E))
                .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {

                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    IconButton(
                        onClick = KeypadScreenKeypadScreenClosure7x1x2x1x1x1(showKeywordsState),
                        content = KeypadScreenKeypadScreenClosure7x1x2x1x2(showKeywordsState)
                    )
                    Text("စုစုပေါင်း = $totalAmount", modifier = Modifier.padding(start = 4.dp), color = Color.White)
                }
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7C4DFF)),
                    enabled = displayEntries.isNotEmpty(),
                    onClick = KeypadScreenKeypadScreenClosure7x1x2x2x1(displayEntries, onCommitSubmission, totalAmountState)
                ) {
                    Text("Submit")
                }
            }

            Keypad(
                KeypadScreenKeypadScreenClosure7x1x3x1(activeFieldState, selectedKeywordState, numberInputState, newAmountExpectedState, amountDigitsState, editingReverseState, reverseAmountDigitsState),
                KeypadScreenKeypadScreenClosure7x1x4x1(checkClosedNumbers, activeFieldState, numberInputState, editingReverseState, reverseAmountDigitsState, amountDigitsState, isReverseState, selectedKeywordState, amountUseSlashState, newAmountExpectedState, closedDialogItemsState, nonClosedDialogItemsState, isReverseForDialogState, showClosedDialogState, displayEntries, totalAmountState),
                showKeywords,
                KeypadScreenKeypadScreenClosure7x1x5x1(showKeywordsState),
                KeypadScreenKeypadScreenClosure7x1x6x1(selectedKeywordState, isReverseState, numberInputState, activeFieldState, amountDigitsState, reverseAmountDigitsState, editingReverseState, amountUseSlashState, newAmountExpectedState),
                KeypadScreenKeypadScreenClosure7x1x7x1(showKeywordsState),
                numberInput,
                // Amount shown as digits, then "/" or "R" followed by the reverse amount
                buildString {
                    append(amountDigits)
                    if (reverseAmountDigits.isNotEmpty() || (editingReverse && amountUseSlash)) {
                        append(if (amountUseSlash) "/" else "R")
                        append(reverseAmountDigits)
                    }
                },
                selectedKeyword,
                activeField,
                KeypadScreenKeypadScreenClosure7x1x9x1(activeFieldState),
                isReverse
            )
        }
    }
}
