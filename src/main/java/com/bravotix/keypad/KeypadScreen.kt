/*
 * Runs a keypad screen where the user types a number and an amount (optionally with a second,
 * reverse amount) or picks a keyword, and builds a list of number and amount entries with a
 * running total that can be submitted. KeypadScreen keeps all input and dialog values in
 * remembered Compose state and passes those State objects to handler factories such as TypeDigit,
 * KeypadAction and SelectKeyword, which receive the means to change them. It reads the same values
 * back to draw the entry list, the total and the Keypad. expandToEntries is a pure function that
 * turns one number, keyword and amount into a list of two-digit strings, each paired with an
 * amount. Keypad, KeypadRow and KeypadButton lay out the keys and send each key label to either
 * the digit callback or the action callback.
 */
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView

/**
 * Screen body: a closed-numbers dialog drawn above a Scaffold that holds the entry list, a footer
 * with the total and Submit, and the Keypad. onCommitSubmission, checkClosedNumbers and
 * copyToClipboard are only passed on to handler factories, so what they do depends on those
 * handlers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeypadScreen(
    subUserName: String = "",
    onClose: () -> Unit,
    onCommitSubmission: (List<Pair<String, Int>>, Int) -> Unit = NoSubmission,
    checkClosedNumbers: ((List<Pair<String, Int>>, Boolean, (List<Pair<String, Int>>, List<Pair<String, Int>>, Boolean) -> Unit) -> Unit)? = null,
    copyToClipboard: ((String) -> Unit)? = null
) {
    // The date is formatted again on every recomposition and passed to KeypadTitle. Locale.US
    // keeps the digits ASCII whatever the device locale is.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val date = dateFormat.format(Date())

    // Keypad / input state
    val numberInputState = remember { mutableStateOf("") }
    // Each value is held both as a State object and as a delegated var. The State objects are what
    // the handler factories receive so they can write to them, and the vars are what this
    // composition reads.
    var numberInput by numberInputState
    val amountDigitsState = remember { mutableStateOf("") }
    var amountDigits by amountDigitsState
    val reverseAmountDigitsState = remember { mutableStateOf("") }
    var reverseAmountDigits by reverseAmountDigitsState
    // A snapshot list, so adding or removing entries recomposes the list, the Submit button's
    // enabled flag and the scroll effect, which is keyed on its size.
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
    // Has no delegated var because nothing here reads it. It starts as true and is only handed to
    // TypeDigit, KeypadAction and SelectKeyword.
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
        // Dismissing from outside only hides the dialog. The item lists are left as they are until
        // a handler replaces them.
        AlertDialog(
            onDismissRequest = { showClosedDialog = false },
            confirmButton = {
                if (isReverseForDialog && nonClosedDialogItems.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Button(
                            onClick = HideClosedDialog(showClosedDialogState),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
                        ) {
                            Text("Cancel")
                        }
                        Button(
                            onClick = AddOpenNumbers(nonClosedDialogItemsState, displayEntries, totalAmountState, showClosedDialogState),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                        ) {
                            Text("Continue")
                        }
                    }
                } else {
                    Button(
                        onClick = CopyClosedNumbers(copyToClipboard, closedDialogItemsState, showClosedDialogState),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))
                    ) {
                        Text("Copy")
                    }
                }
            },
            dismissButton = {
                if (!isReverseForDialog || nonClosedDialogItems.isEmpty()) {
                    TextButton(onClick = HideClosedDialog(showClosedDialogState)) { Text("Close") }
                }
            },
            title = { Text("Closed numbers") },
            text = {
                Column {
                    // Each closed pair is listed as "number = amount", for example ("12", 100) is
                    // shown as "12 = 100".
                    for ((number, amount) in closedDialogItems) {
                        Text("$number = $amount", fontSize = 16.sp, modifier = Modifier.padding(vertical = 4.dp))
                    }
                }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = KeypadTitle(subUserName, date),
                actions = KeypadTopBarActions(displayEntries, totalAmountState, onClose),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFF0F0F0))
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .background(Color(0xFFF0F0F0))) {

            // weight(1f) gives the list panel all the height left over, so the footer and the
            // keypad keep their natural height and the list shrinks instead.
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
                    // The three header cells use weights 0.6, 1.4 and 1, which split the row width
                    // in the ratio 0.6:1.4:1.
                    Text("\u1005\u1025\u103a", modifier = Modifier.weight(0.6f), color = Color.White)
                    Text("ဂဏန်း", modifier = Modifier.weight(1.4f), color = Color.White, textAlign = TextAlign.Center)
                    Text("ပမာဏ", modifier = Modifier.weight(1f), color = Color.White, textAlign = TextAlign.End)
                }

                // The list state is remembered outside the empty/non-empty branch, so it is kept
                // when the list empties and fills again.
                val listState = rememberLazyListState()

                // Content
                if (displayEntries.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        Text("\u1005\u102c\u101b\u1004\u103a\u1038\u1011\u100a\u1037\u103a\u101b\u1014\u103a...", modifier = Modifier.align(androidx.compose.ui.Alignment.TopStart).padding(8.dp), color = Color.Gray)
                    }
                } else {
                    // The effect is keyed on the entry count only. It reruns when entries are
                    // added or removed, but not when an entry changes in place.
                    LaunchedEffect(displayEntries.size, ScrollToLastEntry(displayEntries, listState))
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp),
                        state = listState,
                        content = EntryListContent(displayEntries, totalAmountState)
                    )
                }
            }

            Row(modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A237E))
                .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {

                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    IconButton(
                        onClick = ToggleKeywords(showKeywordsState),
                        content = KeywordsToggleIcon(showKeywordsState)
                    )
                    // Shows totalAmount as it stands. The screen only reads it, and the handlers
                    // that receive totalAmountState keep it up to date.
                    Text("စုစုပေါင်း = $totalAmount", modifier = Modifier.padding(start = 4.dp), color = Color.White)
                }
                // Enabled only while at least one entry exists, so SubmitEntries is never reached
                // with an empty list from this button.
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7C4DFF)),
                    enabled = displayEntries.isNotEmpty(),
                    onClick = SubmitEntries(displayEntries, onCommitSubmission, totalAmountState)
                ) {
                    Text("Submit")
                }
            }

            // Arguments are passed by position, and Keypad has several parameters of the same
            // function type. Reordering Keypad's parameters would therefore still compile but wire
            // the wrong callbacks.
            Keypad(
                TypeDigit(activeFieldState, selectedKeywordState, numberInputState, newAmountExpectedState, amountDigitsState, editingReverseState, reverseAmountDigitsState),
                KeypadAction(checkClosedNumbers, activeFieldState, numberInputState, editingReverseState, reverseAmountDigitsState, amountDigitsState, isReverseState, selectedKeywordState, amountUseSlashState, newAmountExpectedState, closedDialogItemsState, nonClosedDialogItemsState, isReverseForDialogState, showClosedDialogState, displayEntries, totalAmountState),
                showKeywords,
                ToggleKeywords(showKeywordsState),
                SelectKeyword(selectedKeywordState, isReverseState, numberInputState, activeFieldState, amountDigitsState, reverseAmountDigitsState, editingReverseState, amountUseSlashState, newAmountExpectedState),
                HideKeywords(showKeywordsState),
                numberInput,
                // Amount shown as digits, then "/" or "R" followed by the reverse amount
                buildString {
                    append(amountDigits)
                    // The separator shows once reverse digits exist, or while the reverse part is
                    // being edited in slash mode. For example, amount "100" with reverse "50" and
                    // no slash gives "100R50", and editing the reverse in slash mode before any
                    // digit gives "100/".
                    if (reverseAmountDigits.isNotEmpty() || (editingReverse && amountUseSlash)) {
                        append(if (amountUseSlash) "/" else "R")
                        append(reverseAmountDigits)
                    }
                },
                selectedKeyword,
                activeField,
                SelectField(activeFieldState),
                isReverse
            )
        }
    }
}

// Expands one keypad entry into a list of number and amount pairs, according to the selected keyword.

// ─────────────────────────────────────────────────────────────
// KEYWORD EXPANSION LOGIC
// ─────────────────────────────────────────────────────────────

fun expandToEntries(
    numberInput: String,
    selectedKeyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean
): List<Pair<String, Int>> {
    // Keyword branches only ever use amount and ignore reverseAmount, so a keyword entry with only
    // a reverse amount yields pairs with amount 0 or less.
    val result = mutableListOf<Pair<String, Int>>()
    
    // With neither amount positive there is nothing to enter, so an empty list is returned.
    if (amount <= 0 && reverseAmount <= 0) return result

    // Without a keyword, only a number exactly two characters long yields anything. Any other
    // length returns an empty list.
    if (selectedKeyword == null) {
        // Standard number entry
        if (numberInput.length == 2) {
            if (reverseAmount > 0) {
                // Slash Logic
                val reversedNum = numberInput.reversed()
                // Here a2 is always reverseAmount, since reverseAmount > 0 already holds. For
                // example, "12" with amount 100 and reverse 50 gives ("12",100),("21",50), and
                // with amount 0 it gives ("12",50),("21",50).
                val a1 = if (amount > 0) amount else reverseAmount
                val a2 = if (useSlash || reverseAmount > 0) reverseAmount else amount
                result.add(numberInput to a1)
                result.add(reversedNum to a2)
            } else if (isReverse && amount > 0) {
                val rev = numberInput.reversed()
                result.add(numberInput to amount)
                result.add(rev to amount)
            } else if (amount > 0) {
                result.add(numberInput to amount)
            }
        }
        return result
    }

    when (selectedKeyword) {
        "အပူးစုံ" -> {
            // Produces all ten doubles from "00" to "99".
            for (d in 0..9) result.add("${d}${d}" to amount)
        }
        "မရှေ့နောက်" -> {
            // Pairs the last typed digit with each odd digit in both orders, skipping the second
            // copy when they match. Last digit '4' gives 10 pairs, and last '3' gives 9 because
            // "33" is added once. An empty or non-digit ending returns nothing.
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            listOf('1', '3', '5', '7', '9').forEach { o ->
                result.add("$o$last" to amount)
                if (o != last) result.add("$last$o" to amount)
            }
        }
        "မရှေ့ကပ်" -> {
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            // Odd digit first, typed digit second: 5 pairs, for example '4' gives 14, 34, 54, 74,
            // 94.
            listOf('1', '3', '5', '7', '9').forEach { o ->
                result.add("$o$last" to amount)
            }
        }
        "မနောက်ကပ်" -> {
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            // Typed digit first, odd digit second: 5 pairs, for example '4' gives 41, 43, 45, 47,
            // 49.
            listOf('1', '3', '5', '7', '9').forEach { o ->
                result.add("$last$o" to amount)
            }
        }
        "ညီကို" -> {
            // Twenty fixed pairs: each step of adjacent digits in both orders, with 9 and 0
            // counted as adjacent.
            listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90", "10", "21", "32", "43", "54", "65", "76", "87", "98", "09").forEach {
                result.add(it to amount)
            }
        }
        "ညီ" -> {
            // Only the ten ascending adjacent pairs from the previous list.
            listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90").forEach {
                result.add(it to amount)
            }
        }
        "ကို" -> {
            // Only the ten descending adjacent pairs.
            listOf("10", "21", "32", "43", "54", "65", "76", "87", "98", "09").forEach {
                result.add(it to amount)
            }
        }
        "မမ" -> {
            // All 25 numbers whose two digits are both odd.
            for (a in listOf('1', '3', '5', '7', '9')) {
                for (b in listOf('1', '3', '5', '7', '9')) {
                    result.add("$a$b" to amount)
                }
            }
        }
        "ဘရိတ်" -> {
            // Uses the last digit anywhere in the input as the target. Every number from 00 to 99
            // whose digit sum ends in that target is added, which is always 10 numbers, for
            // example target 5 gives 05, 14, 23, … 96.
            val sum = numberInput.filter { it.isDigit() }.lastOrNull()
            if (sum != null && sum.isDigit()) {
                val target = sum.digitToInt()
                for (i in 0..99) {
                    val s = i.toString().padStart(2, '0')
                    if ((s[0].digitToInt() + s[1].digitToInt()) % 10 == target) result.add(s to amount)
                }
            }
        }
        "ပါဝါ" -> {
            // A fixed list of ten numbers.
            listOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94").forEach {
                result.add(it to amount)
            }
        }
        "မပူး" -> {
            // The five odd doubles: 11, 33, 55, 77, 99.
            for (d in listOf('1', '3', '5', '7', '9')) result.add("$d$d" to amount)
        }
        "ခွေ" -> {
            // Uses the distinct digits of the input, in the order they first appear, and adds
            // every ordered pair of two different digits. n digits give n(n−1) numbers, for
            // example "123" gives 12, 13, 21, 23, 31, 32.
            val d = numberInput.filter { it.isDigit() }.toSet()
            for (a in d) for (b in d) if (a != b) result.add("$a$b" to amount)
        }
        "အကပ်" -> {
            // Needs exactly one '/' with digits on both sides, otherwise it returns nothing. Every
            // left digit is paired with every right digit in both orders, for example "12/3" gives
            // 13, 31, 23, 32. Nothing is deduplicated, so "12/21" yields 12 and 21 twice each.
            val parts = numberInput.split('/')
            if (parts.size == 2) {
                val l = parts[0].filter { it.isDigit() }.toSet()
                val r = parts[1].filter { it.isDigit() }.toSet()
                if (l.isNotEmpty() && r.isNotEmpty()) {
                    for (a in l) for (b in r) { if (a != b) { result.add("$a$b" to amount); result.add("$b$a" to amount) } else result.add("$a$b" to amount) }
                }
            }
        }
        "ခွေပူး" -> {
            // Like the distinct-digit pairs above but with doubles included, so n digits give n²
            // numbers, for example "12" gives 11, 12, 21, 22.
            val d = numberInput.filter { it.isDigit() }.toSet()
            for (a in d) for (b in d) result.add("$a$b" to amount)
        }
        "နက္ခတ်" -> {
            // Another fixed list of ten numbers.
            listOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96").forEach {
                result.add(it to amount)
            }
        }
        "နောက်" -> {
            val last = numberInput.takeLast(1).ifEmpty { null } ?: return result
            val d = last[0]
            if (!d.isDigit()) return result
            // All ten numbers that end in the typed digit, for example '7' gives 07, 17, … 97.
            for (x in '0'..'9') result.add("$x$d" to amount)
        }
        "အပါ" -> {
            val last = numberInput.takeLast(1).ifEmpty { null } ?: return result
            val d = last[0]
            if (!d.isDigit()) return result
            val list = mutableListOf<String>()
            for (x in '0'..'9') list.add("$x$d")
            for (x in '0'..'9') list.add("$d$x")
            // Numbers ending in the digit followed by numbers starting with it. distinct() removes
            // the second copy of the double, so 19 numbers result.
            list.distinct().forEach { result.add(it to amount) }
        }
        "ထိပ်" -> {
            val last = numberInput.takeLast(1).ifEmpty { null } ?: return result
            val d = last[0]
            if (!d.isDigit()) return result
            // All ten numbers that start with the typed digit.
            for (x in '0'..'9') result.add("$d$x" to amount)
        }
        "စုံမ" -> {
            // Even digit first, odd digit second: 25 numbers.
            for (a in listOf('0', '2', '4', '6', '8')) {
                for (b in listOf('1', '3', '5', '7', '9')) {
                    result.add("$a$b" to amount)
                }
            }
        }
        "မစုံ" -> {
            // Odd digit first, even digit second: 25 numbers.
            for (a in listOf('1', '3', '5', '7', '9')) {
                for (b in listOf('0', '2', '4', '6', '8')) {
                    result.add("$a$b" to amount)
                }
            }
        }
        "စုံပူး" -> {
            // The five even doubles: 00, 22, 44, 66, 88.
            for (d in listOf('0', '2', '4', '6', '8')) result.add("$d$d" to amount)
        }
        "စုံရှေ့နောက်" -> {
            // The same scheme as the odd both-ways branch but with even digits: an odd last digit
            // gives 10 pairs, and an even one gives 9.
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            listOf('0', '2', '4', '6', '8').forEach { o ->
                result.add("$o$last" to amount)
                if (o != last) result.add("$last$o" to amount)
            }
        }
        "စုံစုံ" -> {
            // All 25 numbers whose two digits are both even.
            for (a in listOf('0', '2', '4', '6', '8')) {
                for (b in listOf('0', '2', '4', '6', '8')) {
                    result.add("$a$b" to amount)
                }
            }
        }
        "စုံရှေ့ကပ်" -> {
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            // Even digit first, typed digit second: 5 pairs.
            listOf('0', '2', '4', '6', '8').forEach { o ->
                result.add("$o$last" to amount)
            }
        }
        "စုံနောက်ကပ်" -> {
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            // Typed digit first, even digit second: 5 pairs.
            listOf('0', '2', '4', '6', '8').forEach { o ->
                result.add("$last$o" to amount)
            }
        }
        else -> {
            // Unknown keywords fall back to a plain two-digit entry
            if (numberInput.length == 2 && amount > 0) result.add(numberInput to amount)
        }
    }
    // Pairs come back in the order they were generated, and within the switch only the branches
    // noted above remove duplicates.
    return result
}

/**
 * One height shared by the keyword and field buttons and by every key row, so all rows line up.
 */
private val ROW_BUTTON_HEIGHT = 36.dp

// The keywords expandToEntries knows.
private val KEYWORDS = listOf(
    "အပူးစုံ", "မရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "ညီကို", "ညီ", "ကို", "မမ", "ဘရိတ်", "ပါဝါ", "မပူး", "ခွေ",
    "အကပ်", "ခွေပူး", "နက္ခတ်", "နောက်", "အပါ", "ထိပ်", "စုံမ", "မစုံ", "စုံပူး", "စုံရှေ့နောက်", "စုံစုံ", "စုံရှေ့ကပ်", "စုံနောက်ကပ်"
)

// Number and amount fields, the keyword list when shown, and the keys.
@Composable
fun Keypad(
    onDigit: (String) -> Unit,
    onAction: (String) -> Unit,
    showKeywords: Boolean,
    onToggleKeywords: () -> Unit,
    onKeyword: (String) -> Unit,
    onHideKeywords: () -> Unit,
    numberInput: String,
    amountText: String,
    selectedKeyword: String?,
    activeField: ActiveField,
    onFieldSelect: (ActiveField) -> Unit,
    isReverse: Boolean
) {
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The first button shows the chosen keyword, or the arrow when none is chosen, and
            // toggles the keyword list.
            KeypadButton(selectedKeyword ?: "▼", Modifier.weight(1f).height(ROW_BUTTON_HEIGHT), { onToggleKeywords() })
            // Builds the two field buttons from (field, label) pairs. The number label gets " R"
            // appended in reverse mode, and the active field is drawn with a yellow background.
            for ((field, text) in listOf(ActiveField.Number to numberInput + if (isReverse) " R" else "", ActiveField.Amount to amountText)) {
                KeypadButton(text, Modifier.weight(1.5f).height(ROW_BUTTON_HEIGHT), { onFieldSelect(field) },
                    containerColor = if (activeField == field) Color(0xFFFFF59D) else Color.White, contentColor = Color.Black)
            }
        }
        // The 25 keywords are shown in rows of 5. Picking one reports it and then hides the list,
        // in that order. The empty trailing lambda is a no-op click-sound callback.
        if (showKeywords) KEYWORDS.chunked(5).forEach { KeypadRow(it, { kw -> onKeyword(kw); onHideKeywords() }) {} }
        // A label starting with a digit goes to onDigit and every other label goes to onAction.
        // Labels are never empty, so it[0] is always safe to read.
        val onKey: (String) -> Unit = { if (it[0].isDigit()) onDigit(it) else onAction(it) }
        // The last row has six keys against five in the others, so its keys come out narrower
        // because each row splits its width equally.
        listOf(listOf("1", "2", "3", "R", "DELETE"), listOf("4", "5", "6", "/", "DELETE_ALL"), listOf("7", "8", "9", "0", "ENTER", "OK"))
            .forEach { KeypadRow(it, onKey) {} }
    }
}

// Lays out one row of keypad buttons that share the width equally.
@Composable
fun KeypadRow(buttons: List<String>, onAction: (String) -> Unit, onClickSound: () -> Unit) {
    // Every button gets weight(1f), so a row's width is divided equally among its labels, whatever
    // their count.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Key-row buttons use CircleShape instead of KeypadButton's default rounded rectangle, and
        // they get no long-press handler.
        buttons.forEach { btn ->
            KeypadButton(
                text = btn,
                modifier = Modifier.weight(1f).height(ROW_BUTTON_HEIGHT),
                onAction = onAction,
                shape = CircleShape,
                onClickSound = onClickSound
            )
        }
    }
}

// Draws a single keypad key as a surface holding centred text, handling click and
// long-press, and plays a sound effect on click before running the callbacks.
@Composable
fun RowScope.KeypadButton(
    text: String,
    modifier: Modifier = Modifier,
    onAction: (String) -> Unit,
    onLongAction: (() -> Unit)? = null,
    containerColor: Color = Color(0xFF283593),
    contentColor: Color = Color.White,
    shape: Shape = RoundedCornerShape(8.dp),
    onClickSound: (() -> Unit)? = null
) {
    // The current View is read so the click can use the platform sound effect.
    val view = LocalView.current
    Surface(
        modifier = modifier.combinedClickable(
            onClick = {
                // Try to play a simple click sound effect
                try {
                    // Any error while playing the sound is swallowed, so a failed sound never
                    // stops onClickSound or onAction from running.
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK)
                } catch (_: Throwable) { /* ignore */ }
                onClickSound?.invoke()
                onAction(text)
            },
            onLongClick = onLongAction
        ),
        shape = shape,
        color = containerColor,
        contentColor = contentColor
    ) {
        // The box fills the surface so the label is centred in both directions, whatever weight
        // and height the caller gives.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text = text, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
        }
    }
}
