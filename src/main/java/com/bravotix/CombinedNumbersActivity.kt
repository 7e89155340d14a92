/*
 * Shows one sub-user's combined numbers with their amounts and a grand total, fetched from the
 * backend, and can copy them to the clipboard as a text table. onCreate reads the sub-user from
 * the Intent and the session and date from UserPrefs, then binds the views before starting the
 * fetch, because parseNumbers writes into those lateinit views. The request runs on a worker
 * thread, and its result is posted back to the main thread. There, parseNumbers fills both the
 * on-screen rows and numbersList together. copyToClipboard reads only numbersList and
 * grandTotalAmount, so until a successful parse it only shows its empty-list message.
 */
package com.bravotix

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class CombinedNumbersActivity : AppCompatActivity() {

    /**
     * A getter rather than a stored value, so Backend.url is read again each time a request URL is
     * built.
     */
    private val baseUrl get() = Backend.url

    private var subUserId = 0
    private var subUserName = ""
    private var sessionId = 0
    private var selectedDate = ""

    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var btnCopy: TextView
    private lateinit var itemsContainer: LinearLayout
    private lateinit var tvGrandTotal: TextView

    /**
     * Taken as-is from the response's grand_total field, not summed from the items.
     */
    private var grandTotalAmount = 0
    /**
     * Holds the number text and raw amount for each item, in server order, so the copy text can be
     * built without reading views.
     */
    private val numbersList = mutableListOf<Pair<String, Int>>() 

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_combined_numbers)

        // Get data from Intent
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""

        // Get session ID from SharedPreferences
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        selectedDate = sharedPref.getString("SELECTED_DATE", "") ?: ""
        
        // Fall back to today's date when none was selected
        if (selectedDate.isEmpty()) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = dateFormat.format(Date())
        }

        // 0 is the getIntExtra default, so a missing extra lands here, and the return skips view
        // setup and the fetch.
        if (subUserId == 0) {
            Toast.makeText(this, "Sub User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        initViews()

        // Fetch data
        fetchCombinedNumbers()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        btnCopy = findViewById(R.id.btnCopy)
        itemsContainer = findViewById(R.id.itemsContainer)
        tvGrandTotal = findViewById(R.id.tvGrandTotal)

        tvTitle.text = "$subUserName - ဂဏန်းစာရင်း"

        btnBack.setOnClickListener {
            finish()
        }

        btnCopy.setOnClickListener {
            copyToClipboard()
        }
    }

    private fun fetchCombinedNumbers() {
        // A new single-thread executor is made on each call.
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        
        // Example: sub user 7, session 3 and a selected date give
        // get_combined_numbers.php?sub_user_id=7&session_id=3&date= followed by that date.
        executor.execute {
            try {
                // Build URL with optional session_id and date
                var urlString = "${baseUrl}get_combined_numbers.php?sub_user_id=$subUserId"
                if (sessionId > 0) {
                    urlString += "&session_id=$sessionId"
                }
                if (selectedDate.isNotEmpty()) {
                    urlString += "&date=$selectedDate"
                }
                
                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000 
                
                // Only status 200 is treated as success; every other code takes the error branch.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    // Toasts and view changes must run on the main thread, so the result is posted
                    // through the main-looper handler.
                    handler.post { 
                        if (responseText.isBlank()) {
                             Toast.makeText(this, "Server returned empty response", Toast.LENGTH_SHORT).show()
                        } else {
                             parseNumbers(responseText) 
                        }
                    }
                } else {
                    // Show the server's error body, or the status code if it cannot be read
                    val error = try {
                        // errorStream can be null, which gives "Unknown error"; if reading it
                        // throws, the catch reports the status code instead.
                        conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "Unknown error"
                    } catch (e: Exception) {
                        "Server Error: ${conn.responseCode}"
                    }
                    handler.post { Toast.makeText(this, error, Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // shutdown still lets the task already submitted run to the end; it only stops new tasks
        // and ends the thread afterwards.
        executor.shutdown()
    }

    private fun parseNumbers(jsonString: String) {
        try {
            // Catches blank input before JSONObject would throw on it and report it as a parse
            // error.
            if (jsonString.isBlank()) {
                Toast.makeText(this, "Empty response from server", Toast.LENGTH_SHORT).show()
                return
            }

            val json = JSONObject(jsonString)
            // Any response without status equal to exactly "success" goes to the message branch.
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // getJSONArray and getInt throw when a key is missing, which lands in the catch as
                // "Parse Error".
                grandTotalAmount = json.getInt("grand_total")

                // In a locale that groups with commas, 1500000 formats as 1,500,000; fractions are
                // dropped because the pattern has no decimal part.
                val decimalFormat = DecimalFormat("#,###")
                
                // Both are cleared together, so a repeated parse does not duplicate rows and the
                // copy text matches the screen.
                itemsContainer.removeAllViews()
                numbersList.clear()

                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val index = item.getInt("index")
                    val number = item.getString("number")
                    val amount = item.getInt("amount")

                    numbersList.add(Pair(number, amount))

                    val formattedAmount = decimalFormat.format(amount)
                    // The row shows the server's index field, not the loop position.
                    addItemRow(index, number, formattedAmount)
                }

                val formattedTotal = decimalFormat.format(grandTotalAmount)
                tvGrandTotal.text = "$formattedTotal KS"
            } else {
                val msg = if(json.has("message")) json.getString("message") else "Data not found"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Appends one three-column row plus a 1-pixel divider to itemsContainer; amount arrives
     * already formatted.
     */
    private fun addItemRow(index: Int, number: String, amount: String) {
        val rowLayout = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 14, 0, 14)
        }

        val tvIndex = TextView(this).apply {
            // A fixed width of 50 raw pixels; the number and amount columns have width 0 and
            // weight 1 each, so they split the rest of the row evenly.
            layoutParams = LinearLayout.LayoutParams(50, LinearLayout.LayoutParams.WRAP_CONTENT)
            text = index.toString()
            textSize = 14f
            setTextColor(Color.parseColor("#666666"))
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            isSingleLine = true
        }

        val tvNumber = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            text = number
            textSize = 16f
            setTextColor(Color.BLACK)
            gravity = android.view.Gravity.CENTER
            setTypeface(null, android.graphics.Typeface.BOLD)
        }

        val tvAmount = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            text = amount
            textSize = 15f
            setTextColor(Color.parseColor("#1976D2"))
            gravity = android.view.Gravity.END
            setTypeface(null, android.graphics.Typeface.BOLD)
        }

        rowLayout.addView(tvIndex)
        rowLayout.addView(tvNumber)
        rowLayout.addView(tvAmount)

        itemsContainer.addView(rowLayout)

        // Add divider
        val divider = View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
            )
            setBackgroundColor(Color.parseColor("#E0E0E0"))
        }
        itemsContainer.addView(divider)
    }

    private fun copyToClipboard() {
        // numbersList is empty before any successful parse and after a response with an empty data
        // array.
        if (numbersList.isEmpty()) {
            Toast.makeText(this, "ကော်ပီယူရန် စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val decimalFormat = DecimalFormat("#,###")
        val copyText = buildString {
            appendLine("$subUserName - ဂဏန်းစာရင်း")
            appendLine()
            appendLine("\u1005\u1025\u103a    ဂဏန်းများ    ငွေပမာဏ")
            appendLine("─────────────────────")

            // Copied rows are numbered by list position (i + 1), which can differ from the server
            // index shown on screen.
            numbersList.forEachIndexed { i, (number, amount) ->
                appendLine("${i + 1}       $number           ${decimalFormat.format(amount)}")
            }

            appendLine("─────────────────────")
            appendLine("စုစုပေါင်း         ${decimalFormat.format(grandTotalAmount)} KS")
        }

        // The clip is plain text under a fixed label and replaces whatever was on the clipboard.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Combined Numbers", copyText)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
}
