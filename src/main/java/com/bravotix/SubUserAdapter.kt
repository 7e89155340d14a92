/*
 * Binds each sub-user row of a RecyclerView to its sales figures and wires its buttons: screen
 * launches, an edit/delete popup, and a long press that copies account details. The clipboard
 * button opens a dialog built in code. As the dialog opens, a background fetch starts filling
 * today's closed numbers and front digits for the session into lists that the dialog's handlers
 * share. Pasted text is parsed with CopyLogic. Valid items build up across rounds while invalid
 * lines stay in the box to be fixed. When the whole text parses, the add action waits for the
 * fetch, then checkClosedNumbersAndProceed removes closed items, copies them or goes on without
 * them, and hands the rest to OpenClipboardConfirmation.
 */
package com.bravotix

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.bravotix.keypad.KeypadActivity
import com.bravotix.utils.CopyLogic
import com.bravotix.utils.ParsedItem

import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/**
 * Rows follow the order of subUserList. The session and account fields are read when a button is
 * tapped, not when the row is bound.
 */
class SubUserAdapter(
    internal val subUserList: List<SubUser>,
    private val onEdit: (SubUser) -> Unit,
    private val onDelete: (SubUser) -> Unit,
    internal var sessionId: Int = 0,
    internal var sessionName: String = "",
    private var isSessionActive: Boolean = true,
    private var isAccountActive: Boolean = true
) : RecyclerView.Adapter<SubUserAdapter.ViewHolder>() {

    /**
     * Only assigns fields and does not rebind rows. The click listeners read these fields on each
     * tap, so new session and account values apply to the next tap on any row, including rows
     * already on screen.
     */
    fun updateSession(sessionId: Int, sessionName: String, isSessionActive: Boolean, isAccountActive: Boolean) {
        this.sessionId = sessionId
        this.sessionName = sessionName
        this.isSessionActive = isSessionActive
        this.isAccountActive = isAccountActive
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
     * lets the layout's root params resolve against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sub_user, parent, false)
        return ViewHolder(view)
    }

    /**
     * Every listener is set again on each bind, so it captures this row's subUser and position and
     * replaces the listeners left from the holder's earlier row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val subUser = subUserList[position]
        // "#,###" groups thousands and drops decimals. For example, 1234567 becomes "1,234,567"
        // and 1234.6 rounds to "1,235", using the default locale's separators.
        val df = DecimalFormat("#,###")

        holder.tvId.text = "ID NO: ${subUser.displayId}"
        holder.tvName.text = subUser.username
        holder.tvCommissionRate.text = "${subUser.commissionRate}%"
        holder.tvTotal.text = df.format(subUser.totalSales)
        holder.tvCommissionAmt.text = df.format(subUser.commissionAmount)
        holder.tvNet.text = df.format(subUser.netAmount)

        // The popup is built fresh on every tap. Items are told apart only by their title text:
        // the first title calls onEdit, and any other item calls onDelete. Both branches return
        // true to consume the click.
        holder.btnEdit.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            popup.menu.add("ပြင်ဆင်မည်")
            popup.menu.add("ဖျက်မည်")
            
            popup.setOnMenuItemClickListener { item ->
                if (item.title == "ပြင်ဆင်မည်") {
                    onEdit(subUser)
                    true
                } else {
                    onDelete(subUser)
                    true
                }
            }
            popup.show()
        }

        // Clipboard button - shows preview and processes bet lines
        holder.btnClipboard.setOnClickListener { view ->
            if (!isAccountActive) {
                // The account check runs before the session check, so when both are off only the
                // account message appears and the dialog does not open.
                Toast.makeText(view.context, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isSessionActive) {
                Toast.makeText(view.context, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The position captured at bind time travels through the dialog to
            // OpenClipboardConfirmation.
            showClipboardPreview(view.context, position)
        }

        // Add button - opens KeypadActivity
        holder.btnAdd.setOnClickListener { view ->
            if (!isAccountActive) {
                Toast.makeText(view.context, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isSessionActive) {
                // Same two gates as the clipboard button, in the same order, before KeypadActivity
                // is launched.
                Toast.makeText(view.context, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val context = view.context
            // sessionId and sessionName are the adapter's fields at tap time, so a session changed
            // through updateSession after binding is the one passed. The extra keys must match
            // what KeypadActivity reads.
            val intent = Intent(context, KeypadActivity::class.java).apply {
                putExtra("sub_user_id", subUser.id)
                putExtra("sub_user_name", subUser.username)
                putExtra("parent_user_id", subUser.parentUserId)
                putExtra("session_id", sessionId)
                putExtra("session_name", sessionName)
            }
            context.startActivity(intent)
        }

        // This button and the next two are not gated by the account or session flags, so they open
        // their screens even when entry is closed.
        holder.btnGanan.setOnClickListener { view ->
            val context = view.context
            val intent = Intent(context, CombinedNumbersActivity::class.java).apply {
                putExtra("sub_user_id", subUser.id)
                putExtra("sub_user_name", subUser.username)
            }
            context.startActivity(intent)
        }

        holder.btnBaungcha.setOnClickListener { view ->
            val context = view.context
            val intent = Intent(context, VoucherListActivity::class.java).apply {
                putExtra("sub_user_id", subUser.id)
                putExtra("sub_user_name", subUser.username)
            }
            context.startActivity(intent)
        }

        holder.btnAkway.setOnClickListener { view ->
            val ctx = view.context

            // Unlike the keypad intent, the parent user id goes under the key "user_id" here.
            val intent = Intent(ctx, RangeSummaryActivity::class.java)

            // SubUser info
            intent.putExtra("sub_user_id", subUser.id)
            intent.putExtra("sub_user_name", subUser.username)

            // Parent user ID
            intent.putExtra("user_id", subUser.parentUserId)

            // Optional date
            val prefs = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // "base_date" is added only when UserPrefs holds a saved date. Otherwise the extra is
            // absent, not null.
            val baseDate = prefs.getString("SELECTED_DATE", null)
            if (baseDate != null) {
                intent.putExtra("base_date", baseDate)
            }

            ctx.startActivity(intent)
        }

        // Long press to copy user account info to clipboard
        holder.itemView.setOnLongClickListener { view ->
            val accountInfo = """
                👤 USER ACCOUNT
                
                🆔 AGENT ID : ${subUser.parentUserId}
                👤 USERNAME : ${subUser.username}
                🔐 PASSWORD : ${subUser.password}
                
                ယခုပေးထားတဲ့ အချက်လက်တွေကို USER APP မှာ ထည့်သွင်းပီး အကောင့်၀င်ပေးပါ ။
            """.trimIndent() + "\n"
            
            // trimIndent strips the raw string's shared indentation and outer blank lines, and one
            // newline is appended. The password is placed in the clipboard as plain text.
            // Returning true consumes the long press, so no click follows it.
            val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("user_account", accountInfo)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(view.context, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            true
        }
    }

    /**
     * The count reads the list directly, so it always matches the list's current size.
     */
    override fun getItemCount(): Int = subUserList.size

    /**
     * The dialog is built entirely in code. The fetch for closed numbers starts before the dialog
     * is shown. The accumulated items, both number lists and the fetch flag are locals captured by
     * the button listeners, so each opening starts with empty state that the other handlers share.
     */
    private fun showClipboardPreview(context: Context, position: Int) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Create preview dialog
        val padding = (16 * context.resources.displayMetrics.density).toInt()

        // Dialog layout
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is 16dp in pixels. At density 2.0 that is 32 px, and half of it (16 px)
            // spaces the texts and pads inside the box.
            setPadding(padding, padding, padding, padding)
        }

        // Title
        val titleText = TextView(context).apply {
            text = "Clipboard Preview"
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1976D2"))
            setPadding(0, 0, 0, padding / 2)
            // GONE hides the title and also takes up no space in the layout.
            visibility = View.GONE
        }
        layout.addView(titleText)

        // Status text
        val statusText = TextView(context).apply {
            // This status line starts as a prompt to press PAST. The paste and add handlers
            // overwrite its text and colour on every round.
            text = "PAST ကိုနှိပ်ပါ"
            textSize = 14f
            setTextColor(Color.BLUE)
            setPadding(0, 0, 0, padding / 2)
        }
        layout.addView(statusText)

        // Text box - initially empty
        val editText = EditText(context).apply {
            hint = "Clipboard text will appear here..."
            textSize = 14f
            setTextColor(Color.BLACK)
            setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.GRAY)
                cornerRadius = 8f
            }
            gravity = Gravity.TOP or Gravity.START
            // The multi-line flag keeps pasted line breaks, which matters because parsing and the
            // invalid-line feedback both work line by line.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
        }

        // Wrap EditText in ScrollView
        val scrollView = ScrollView(context).apply {
            // isFillViewport stretches the text box to the scroll view's full fixed height even
            // when it holds little text.
            isFillViewport = true
            addView(editText, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        // The height is fixed at about 400dp (800 px at density 2.0), so long pastes scroll inside
        // the box instead of making the dialog taller.
        scrollView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (400 * context.resources.displayMetrics.density).toInt() // Fixed height ~400dp
        )
        layout.addView(scrollView)

        // Buttons
        val buttonLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            // Each button has width 0 and weight 1 within weightSum 3, so the three buttons split
            // the row into equal thirds.
            weightSum = 3f
            setPadding(0, padding, 0, 0)
        }

        val cancelButton = Button(context).apply {
            text = "CANCEL"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        buttonLayout.addView(cancelButton)

        val pastButton = Button(context).apply {
            text = "PAST"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        buttonLayout.addView(pastButton)

        val addButton = Button(context).apply {
            text = "ထည့်မယ်"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        buttonLayout.addView(addButton)

        layout.addView(buttonLayout)

        // Create dialog
        val dialog = AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false)
            .create()

        // Store valid items from previous partial parses (for multiple addition cycles)
        val accumulatedValidItems = mutableListOf<ParsedItem>()

        // Store closed numbers from API
        val closedNumbers = mutableListOf<String>()
        
        // Store front numbers (closed leading digits) from API
        val frontNumbers = mutableListOf<String>()

        // Flag to track if numbers are being fetched
        val isFetchingNumbers = AtomicReference<Boolean?>(true)

        // Start fetching closed numbers
        fetchClosedNumbers(
            context, sessionId, closedNumbers, frontNumbers,
            MarkClosedNumbersFetched(isFetchingNumbers, closedNumbers, frontNumbers)
        )

        // CANCEL button
        cancelButton.setOnClickListener {
            // The dialog is not cancelable, so back presses and outside taps do nothing. This
            // button closes it without processing anything.
            dialog.dismiss()
        }

        // PAST button - get clipboard data
        pastButton.setOnClickListener {
            val clipData = clipboard.primaryClip
            // Only the first clip item is read. coerceToText turns non-text items into text. When
            // there is no clip, the result is an empty string and the else branch runs.
            val clipboardText = clipData?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""

            if (clipboardText.isNotEmpty()) {
                // A new paste replaces the box's text and clears the accumulated items, so valid
                // lines saved from an earlier partial round are discarded.
                editText.setText(clipboardText)
                editText.visibility = View.VISIBLE
                statusText.text = "PAST ကိုနှိပ်ပြီးပါပြီ။ 'ထည့်မယ်' ကိုနှိပ်၍ ရှေ့ဆက်ပါ။"
                statusText.setTextColor(Color.BLUE)

                // Clear accumulated items for fresh paste
                accumulatedValidItems.clear()
            } else {
                statusText.text = "Clipboard မရှိပါ"
            }
        }

        // ထည့်မယ် button - process the text in EditText
        addButton.setOnClickListener {
            // Text is trimmed first, so whitespace-only input counts as blank and goes straight to
            // the accumulated items. After fixing or deleting the bad lines, the user can clear
            // the box to submit only the saved ones.
            val text = editText.text.toString().trim()

            val rawItemsForProcessing = mutableListOf<ParsedItem>()

            if (text.isNotBlank()) {
                // First try to parse the current text
                try {
                    // The code relies on three parts of the parse result. invalidLines are shown
                    // back to the user, successfulItems supply only the count in the message, and
                    // rawItems are what is saved and processed. Any exception ends the round with
                    // its message shown.
                    val result = CopyLogic.parse(text)

                    // If we have invalid lines, handle them (invalid lines present)
                    if (result.invalidLines.isNotEmpty()) {
                        // If there are also successful items, accumulate them
                        if (result.successfulItems.isNotEmpty() && result.invalidLines.isNotEmpty()) {
                            // Add valid items to accumulator
                            accumulatedValidItems.addAll(result.rawItems)

                            // Show only invalid lines with status message
                            editText.setText(result.invalidLines.joinToString("\n"))
                            editText.visibility = View.VISIBLE
                            // For example, if 5 lines are pasted and 2 fail, the 3 good lines'
                            // rawItems are saved and the box keeps only the 2 bad lines. When
                            // those are fixed and submitted, the saved items plus the new ones go
                            // forward. A later round that is still mixed adds its valid items to
                            // the saved ones as well.
                            statusText.text = "မှန်ကန်သော စာကြောင်းများ(${result.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ။"
                            statusText.setTextColor(Color.BLACK)
                            return@setOnClickListener
                        } else {
                            // Only invalid lines, no valid ones
                            editText.setText(result.invalidLines.joinToString("\n"))
                            editText.visibility = View.VISIBLE
                            // Nothing is saved in this case. The box shows only the failing lines
                            // and the status turns red.
                            statusText.text = "မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ"
                            statusText.setTextColor(Color.RED)
                            return@setOnClickListener
                        }
                    }

                    // If we reach here, the current text is completely valid
                    // Combine accumulated valid items with current valid items
                    rawItemsForProcessing.addAll(accumulatedValidItems)
                    // This point is reached only when the text has no invalid lines. Saved items
                    // come first, followed by this round's items.
                    rawItemsForProcessing.addAll(result.rawItems)

                } catch (e: Exception) {
                    // If the exception has no message, the template prints "null".
                    statusText.text = "Error: ${e.message}"
                    return@setOnClickListener
                }
            } else {
                // If text is empty, use only accumulated items
                rawItemsForProcessing.addAll(accumulatedValidItems)
            }

            // Check if we have any items to process
            if (rawItemsForProcessing.isEmpty()) {
                // This happens when the box is blank and no valid items were saved in earlier
                // rounds.
                Toast.makeText(context, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Wait for closed numbers to load before checking
            if (isFetchingNumbers.get() == true) {
                // Look again until the fetch has finished, then check
                val handler = Handler(Looper.getMainLooper())
                // Until the fetch flag stops reading true, this polls every 200 ms on the main
                // looper, reusing the same runnable. The captured item list is used once the flag
                // changes.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        if (isFetchingNumbers.get() == true) handler.postDelayed(this, 200)
                        else proceedWithCheck(context, rawItemsForProcessing, closedNumbers, frontNumbers, position, dialog)
                    }
                }, 200)
            } else {
                // The flag is false or null here, and both count as finished, so the lists hold
                // whatever the fetch produced, possibly nothing after a failure.
                proceedWithCheck(context, rawItemsForProcessing, closedNumbers, frontNumbers, position, dialog)
            }
        }

        // Show the dialog
        dialog.show()
    }
    
    /**
     * Bridges the add handler to the closed-number check. The OpenClipboardConfirmation built from
     * this adapter, the row position, the preview dialog and the context becomes the onProceed
     * callback that receives the items that survive.
     */
    private fun proceedWithCheck(
        context: Context,
        rawItemsForProcessing: MutableList<ParsedItem>,
        closedNumbers: List<String>,
        frontNumbers: List<String>,
        position: Int,
        dialog: AlertDialog
    ) {
        // Check for closed numbers before proceeding
        checkClosedNumbersAndProceed(
            context, rawItemsForProcessing, closedNumbers, frontNumbers,
            OpenClipboardConfirmation(this, position, dialog, context)
        )
    }
    
    /**
     * Fetch closed numbers and front numbers from API
     */
    private fun fetchClosedNumbers(
        context: Context,
        sessionId: Int,
        closedNumbers: MutableList<String>,
        frontNumbers: MutableList<String>,
        onComplete: (() -> Unit)? = null
    ) {
        // A new single-thread executor is created per call. shutdown() right after execute lets
        // the queued task finish and stops the executor from taking any more work.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        // Get current date in YYYY-MM-DD format
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // The date comes from the device clock in the default time zone. Locale.US keeps the
        // digits ASCII whatever the device language is.
        val dateStr = dateFormat.format(Date())
        
        // These flags are set only inside handler.post blocks, so they are read and written on the
        // main thread alone. checkComplete invokes onComplete once both are true.
        var closedDone = false
        var frontDone = false
        
        fun checkComplete() {
            if (closedDone && frontDone) {
                onComplete?.invoke()
            }
        }
        
        // The two requests run one after the other on the background thread, closed numbers first.
        // A non-200 reply marks that part done and leaves its list unchanged. Only the connect
        // phase has a 5-second limit.
        executor.execute {
            try {
                // Fetch closed numbers
                val closedUrl = URL("${Backend.url}get_closed_numbers.php?date=$dateStr&session_id=$sessionId")
                val closedConnection = closedUrl.openConnection() as HttpURLConnection
                closedConnection.requestMethod = "GET"
                closedConnection.connectTimeout = 5000
                
                // Reading responseCode is what actually sends the request and waits for the
                // status.
                if (closedConnection.responseCode == 200) {
                    val response = closedConnection.inputStream.bufferedReader().use { it.readText() }
                    // Parsing is posted to the main thread, so the lists shared with the dialog's
                    // listeners are changed only on that thread.
                    handler.post {
                        parseClosedNumbers(response, closedNumbers)
                        closedDone = true
                        checkComplete()
                    }
                } else {
                    handler.post {
                        closedDone = true
                        checkComplete()
                    }
                }
                
                // Fetch front numbers
                val frontUrl = URL("${Backend.url}get_front_numbers.php?date=$dateStr&session_id=$sessionId")
                val frontConnection = frontUrl.openConnection() as HttpURLConnection
                frontConnection.requestMethod = "GET"
                frontConnection.connectTimeout = 5000
                
                if (frontConnection.responseCode == 200) {
                    val response = frontConnection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseFrontNumbers(response, frontNumbers)
                        frontDone = true
                        checkComplete()
                    }
                } else {
                    handler.post {
                        frontDone = true
                        checkComplete()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    // Any exception, from either request, marks both parts done so completion
                    // still fires. Closed numbers already posted before a failure in the front
                    // request are kept.
                    Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show()
                    closedDone = true
                    frontDone = true
                    checkComplete()
                }
            }
        }
        executor.shutdown()
    }
    
    /**
     * Parse closed numbers from API response
     */
    private fun parseClosedNumbers(jsonString: String, closedNumbers: MutableList<String>) {
        try {
            // The list is cleared only after the response parses as a JSON object, so a malformed
            // body leaves earlier contents in place. The list is filled only when status is
            // "success" and "data" exists. getString turns numeric entries into their string form.
            // An entry without "number" throws mid-loop and keeps the numbers added before it.
            val json = JSONObject(jsonString)
            closedNumbers.clear()
            
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val number = item.getString("number")
                    closedNumbers.add(number)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Parse front numbers from API response
     */
    private fun parseFrontNumbers(jsonString: String, frontNumbers: MutableList<String>) {
        try {
            val json = JSONObject(jsonString)
            // Same shape and failure handling as the closed-number parser. Each entry is later
            // compared with the first character of a two-character number, so only one-character
            // entries can ever match.
            frontNumbers.clear()
            
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val number = item.getString("number")
                    frontNumbers.add(number)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Check if any items in the list are closed numbers or front numbers
     * If found, show a dialog for user confirmation
     */
    private fun checkClosedNumbersAndProceed(
        context: Context,
        items: List<ParsedItem>,
        closedNumbers: List<String>,
        frontNumbers: List<String>,
        onProceed: (List<ParsedItem>) -> Unit
    ) {
        // SEPARATE items by originalText groups first
        val groupedByOriginal = items.groupBy { it.originalText }
        
        // Items are grouped by originalText, but each item is judged on its own. Grouping only
        // sets the order of the two result lists and feeds the single-number test.
        val closedItemsList = mutableListOf<ParsedItem>()
        val nonClosedItems = mutableListOf<ParsedItem>()
        
        // Process each group
        groupedByOriginal.forEach { (_, originalGroup) ->
            originalGroup.forEach { item ->
                var isClosed = false
                
                // Check if exact number is in closed list
                if (closedNumbers.contains(item.number)) {
                    // The comparison is on exact strings, so "05" and "5" are treated as different
                    // numbers.
                    isClosed = true
                }
                
                // Check if 2-digit number starts with a front number
                if (!isClosed && item.number.length == 2) {
                    // The front rule applies only to two-character numbers. With frontNumbers
                    // ["3"], "35" and "30" are closed, but "3" and "135" are not.
                    val firstDigit = item.number.substring(0, 1)
                    
                    if (frontNumbers.contains(firstDigit)) {
                        isClosed = true
                        Log.d("SubUserAdapter", "Front closed number detected: ${item.number} (front digit: $firstDigit)")
                    }
                }
                
                if (isClosed) {
                    closedItemsList.add(item)
                } else {
                    nonClosedItems.add(item)
                }
            }
        }
        
        if (closedItemsList.isEmpty()) {
            // With no closed items, the full original list goes on and no dialog appears.
            onProceed(items)
            return
        }
        
        // Single input group with at most two items, all of them closed
        val isSingleNumber = groupedByOriginal.size == 1 && groupedByOriginal.values.first().size <= 2 && closedItemsList.size == groupedByOriginal.values.first().size
        
        // Check if original text contains R marker or special keywords
        val originalTextFirstItem = closedItemsList.firstOrNull()?.originalText ?: ""
        // isSingleNumber is true only when every item comes from one originalText, that group has
        // one or two items, and all of them are closed. Two items with one open gives false. Only
        // the first closed item's text is tested for the R marker (R, r, ®, "(r)", the listed word
        // or @) or any listed keyword. Either match withholds COPY.
        val hasDeformRMarker = "[Rr®]|\\(r\\)|အာ|@".toRegex().containsMatchIn(originalTextFirstItem)
        val hasKeywords = "ခွေ|ခွေပူး|အကပ်|ထိပ်|နောက်|ဘရိတ်|အပါ|ပါဝါ|ညီ|ကို|ညီကို|အပူး|စုံ|မမ|နက္ခတ်|စုံရှေ့ကပ်|စုံနောက်ကပ်|စုံရှေ့နောက်|မရှေ့ကပ်|မနောက်ကပ်|မရှေ့နောက်".toRegex().containsMatchIn(originalTextFirstItem)
        val skipCopyForR = hasDeformRMarker || hasKeywords
        
        // Sort closed items for display
        val sortedClosedItems = closedItemsList.sortedWith(ByNumber())

        // Build the dialog
        val dialogBuilder = AlertDialog.Builder(context)
        // The message lists each closed item as "number = amount", one per line and ordered by
        // ByNumber. COPY uses the unsorted closedItemsList with ClosedItemLineFormatter instead.
        dialogBuilder.setTitle("ပိတ်ဂဏန်းများမရပါ")

        // Construct the message text
        val message = StringBuilder()
        sortedClosedItems.forEach { item ->
            message.append("${item.number} = ${item.amount}\n")
        }
        dialogBuilder.setMessage(message.toString().trim())

        // In this branch nothing proceeds. COPY only puts the closed lines on the clipboard, and
        // the other button just closes the alert, leaving the preview dialog open underneath.
        if (isSingleNumber && !skipCopyForR) {
            dialogBuilder.setPositiveButton("COPY") { dialog, _ ->
                val textToCopy = closedItemsList.joinToString("\n", transform = ClosedItemLineFormatter)

                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("closed_numbers", textToCopy)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(context, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show() // Copied to clipboard
                dialog.dismiss()
            }
            dialogBuilder.setNegativeButton("ပိတ်မည်") { dialog, _ -> // Close
                dialog.dismiss()
            }
        } else {
            // Otherwise let the user proceed without the closed numbers
            dialogBuilder.setPositiveButton("ယူမယ်") { dialog, _ ->
                // Proceed without closed numbers

                if (nonClosedItems.isNotEmpty()) {
                    // Proceed with only non-closed items
                    onProceed(nonClosedItems)
                } else {
                    // Only the open items are forwarded. When every item was closed, this shows
                    // the empty-list toast and forwards nothing.
                    Toast.makeText(context, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            dialogBuilder.setNegativeButton("မယူပါ") { dialog, _ ->
                // Just close dialog
                dialog.dismiss()
            }
        }

        // This alert is a separate dialog over the preview and cannot be dismissed except with one
        // of its buttons.
        dialogBuilder.setCancelable(false)
        dialogBuilder.show()
    }

    /**
     * Views are looked up once per holder. Each ID must exist in item_sub_user, because a null
     * result assigned to these non-null properties throws when the holder is created.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvCommissionRate: TextView = view.findViewById(R.id.tvCommissionRate)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvCommissionAmt: TextView = view.findViewById(R.id.tvCommissionAmt)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val tvId: TextView = view.findViewById(R.id.tvId)
        val btnEdit: ImageView = view.findViewById(R.id.btnEdit)
        val btnClipboard: ImageView = view.findViewById(R.id.btnClipboard)
        val btnAdd: ImageView = view.findViewById(R.id.btnAdd)
        val btnGanan: TextView = view.findViewById(R.id.btnGanan)
        val btnBaungcha: TextView = view.findViewById(R.id.btnBaungcha)
        val btnAkway: TextView = view.findViewById(R.id.btnAkway)
    }
}
