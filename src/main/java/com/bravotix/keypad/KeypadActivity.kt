/*
 * Runs a keypad screen that checks entered numbers against per-session lists of blocked entries
 * and sends them to a server, either as a new voucher or as items added to an existing one. On
 * creation it reads user and session values from the launching intent and starts two background
 * GET requests for today's closed numbers and front numbers. It then builds the Compose UI from
 * those values and the activity itself. Each network call runs on its own single-thread executor
 * and posts its result back through a main-thread Handler, so the parse methods that fill the two
 * lists, and all toasts, run on the main thread. A successful save or add plays an acknowledgement
 * tone and finishes the activity.
 */
package com.bravotix.keypad

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class KeypadActivity : ComponentActivity() {

    private var toneGenerator: ToneGenerator? = null
    /**
     * A getter, so the base URL is read from Backend.url on every request rather than captured
     * once; request paths are appended directly, so the value must already end with a separator.
     */
    private val BASE_URL get() = com.bravotix.Backend.url
    /**
     * Numbers the server reports as closed for today's date and the current session; empty until
     * the first successful response and cleared again by each later parse.
     */
    private val closedNumbers = mutableListOf<String>()
    /**
     * Entries compared against the first character of two-character numbers in
     * checkForClosedNumbers; filled the same way as closedNumbers.
     */
    private val frontNumbers = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing int extras default to 0 and missing strings to empty, so a launch without extras
        // still proceeds, with session 0.
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        val voucherId = intent.getIntExtra("voucher_id", 0)
        val isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)
        val sessionId = intent.getIntExtra("session_id", 0)
        val sessionName = intent.getStringExtra("session_name") ?: ""

        // Both fetches return at once and their lists fill later on the main thread, so a check
        // made before the responses arrive sees empty lists.
        fetchClosedNumbers(sessionId)
        fetchFrontNumbers(sessionId)

        setContent {
            // KeypadContent is built from the intent values and this activity, and its returned
            // value is invoked inside setContent.
            KeypadContent(
                subUserName = subUserName,
                activity = this,
                isAddToVoucher = isAddToVoucher,
                voucherId = voucherId,
                subUserId = subUserId,
                parentUserId = parentUserId,
                sessionId = sessionId,
                sessionName = sessionName
            )()
        }
        
        // Creating a ToneGenerator can throw; a null generator only means the success tones are
        // skipped, since every use goes through ?.
        try {
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        } catch (e: Exception) {
            toneGenerator = null
        }
    }

    /**
     * Requests the closed numbers for today's local date, formatted with Locale.US so the digits
     * stay ASCII whatever the device locale. On HTTP 200 the body goes to parseClosedNumbers on
     * the main thread; any other code or an exception shows a toast instead and leaves the list as
     * it was.
     */
    private fun fetchClosedNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = sdf.format(Date())

        executor.execute {
            try {
                // The date and session id are appended unencoded; both contain only digits and
                // dashes, so they need no escaping.
                val url = URL("${BASE_URL}get_closed_numbers.php?date=$date&session_id=$sessionId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseClosedNumbers(response) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) { e.printStackTrace(); handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() } }
        }
        // shutdown lets the queued task finish and then ends the executor's thread, so each call
        // creates and discards one thread.
        executor.shutdown()
    }

    /**
     * Expects {"status":"success","data":[{"number":...},...]}. A body that is not a JSON object
     * leaves the old list untouched; otherwise the list is cleared first, so a different status or
     * a missing data key leaves it empty. A malformed entry throws partway and keeps the numbers
     * added before it.
     */
    private fun parseClosedNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            closedNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    closedNumbers.add(item.getString("number"))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Same flow as fetchClosedNumbers, but for the front numbers endpoint, filling frontNumbers
     * through parseFrontNumbers.
     */
    private fun fetchFrontNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = sdf.format(Date())

        executor.execute {
            try {
                val url = URL("${BASE_URL}get_front_numbers.php?date=$date&session_id=$sessionId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseFrontNumbers(response) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) { e.printStackTrace(); handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() } }
        }
        executor.shutdown()
    }

    /**
     * Same format and clearing rules as parseClosedNumbers, applied to frontNumbers.
     */
    private fun parseFrontNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            frontNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    frontNumbers.add(item.getString("number"))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Splits the (number, amount) pairs into closed and non-closed lists, keeping input order and
     * duplicates. It reports the result synchronously through onResult, with hasClosed true when
     * at least one item is closed.
     */
    fun checkForClosedNumbers(
        expandedItems: List<Pair<String, Int>>,
        isReverseInput: Boolean,
        onResult: (closedItems: List<Pair<String, Int>>, nonClosedItems: List<Pair<String, Int>>, hasClosed: Boolean) -> Unit
    ) {
        val closedItems = ArrayList<Pair<String, Int>>()
        val nonClosedItems = ArrayList<Pair<String, Int>>()

        for ((num, amt) in expandedItems) {
            var isClosed = false
            // An exact match is checked first. For example, with closedNumbers ["25"] and
            // frontNumbers ["3"], "25" and "37" are closed and "4" is not. "305" is not closed
            // either, because only two-character numbers get the first-digit check.
            if (closedNumbers.contains(num)) {
                isClosed = true
            } else if (num.length == 2) {
                // A two-digit number is also closed when its first digit is a closed front number
                val firstDigit = num.substring(0, 1)
                if (frontNumbers.contains(firstDigit)) {
                    isClosed = true
                }
            }

            if (isClosed) {
                closedItems.add(Pair(num, amt))
            } else {
                nonClosedItems.add(Pair(num, amt))
            }
        }
        
        onResult(closedItems, nonClosedItems, closedItems.isNotEmpty())
    }

    /**
     * Copies the text to the clipboard under the label closed_numbers and confirms with a fixed
     * toast.
     */
    fun copyTextToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("closed_numbers", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "\u1000\u1031\u102c\u103a\u1015\u102e\u101a\u1030\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
    }

    /**
     * Posts the items to add_voucher_items.php as a form field holding a URL-encoded JSON array of
     * {number, amount} objects; for example, [("12",500)] becomes [{"number":"12","amount":500}]
     * before encoding. Only HTTP 200 bodies reach handleAddItemsResponse; other codes and
     * exceptions show a toast and keep the activity open.
     */
    fun addItemsToVoucher(voucherId: Int, items: List<Pair<String, Int>>, total: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher_items.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val itemsJson = org.json.JSONArray()
                for ((num, amt) in items) {
                    val jsonItem = JSONObject()
                    jsonItem.put("number", num)
                    jsonItem.put("amount", amt)
                    itemsJson.put(jsonItem)
                }

                // voucherId is an Int and needs no encoding; the JSON text is encoded so that
                // characters inside it cannot be read as form separators.
                val postData = "voucher_id=$voucherId&items=${URLEncoder.encode(itemsJson.toString(), "UTF-8")}"

                // Closing the writer flushes the body; reading responseCode then completes the
                // request and waits for the reply.
                OutputStreamWriter(conn.outputStream).use { it.write(postData) }

                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleAddItemsResponse(response, items.size) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * On a success status, shows itemCount in a toast, plays the acknowledgement tone and finishes
     * the activity. Otherwise it shows the server's message, or a default, and the screen stays
     * open. A body that is not JSON shows Invalid Response.
     */
    private fun handleAddItemsResponse(jsonString: String, itemCount: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "\u1005\u102c\u101b\u1004\u103a\u1038 $itemCount \u1001\u102f \u1011\u1015\u103a\u1010\u102d\u102f\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
                // Tone failures are swallowed so that they cannot stop finish() from running.
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                finish()
            } else {
                val msg = if (json.has("message")) json.getString("message") else "Error adding items"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates a new voucher through add_voucher.php with user, total, session and items fields;
     * the items use the same JSON encoding as addItemsToVoucher. The total is sent as given and is
     * not recomputed from the items.
     */
    fun saveVoucher(
        subUserId: Int,
        parentUserId: Int,
        items: List<Pair<String, Int>>,
        total: Int,
        sessionId: Int,
        sessionName: String
    ) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val itemsJson = org.json.JSONArray()
                for ((num, amt) in items) {
                    val jsonItem = JSONObject()
                    jsonItem.put("number", num)
                    jsonItem.put("amount", amt)
                    itemsJson.put(jsonItem)
                }

                // The session name is free text, so it is encoded; the numeric fields are sent as
                // their decimal strings.
                val encodedSessionName = URLEncoder.encode(sessionName, "UTF-8")

                val postData = "sub_user_id=$subUserId&parent_user_id=$parentUserId&total_amount=$total" +
                        "&session_id=$sessionId&session_name=$encodedSessionName" +
                        "&items=${URLEncoder.encode(itemsJson.toString(), "UTF-8")}"

                OutputStreamWriter(conn.outputStream).use { it.write(postData) }

                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleSaveResponse(response, total) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Works like handleAddItemsResponse, but reads an optional voucher_no, which is 0 when absent,
     * and shows it with the total before finishing.
     */
    private fun handleSaveResponse(jsonString: String, total: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val voucherNo = if (json.has("voucher_no")) json.getInt("voucher_no") else 0
                Toast.makeText(this, "\u1005\u102c\u101b\u1004\u103a\u1038\u1010\u1004\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e - Voucher #$voucherNo (\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038: $total)", Toast.LENGTH_SHORT).show()
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                finish()
            } else {
                val msg = if (json.has("message")) json.getString("message") else "Error saving voucher"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Releases the tone generator's native resources; setting it to null makes any later ?. call,
     * such as from a response posted after destruction, skip the released object.
     */
    override fun onDestroy() {
        super.onDestroy()
        toneGenerator?.release()
        toneGenerator = null
    }
}
