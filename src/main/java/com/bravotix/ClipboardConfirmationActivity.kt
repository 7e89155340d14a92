/*
 * Shows the items parsed from pasted text as one row per source line, lets the user open a row in
 * ClipboardDetailActivity to change it or long-press to delete it, and posts every item to the
 * backend. onCreate reads the user and session IDs and a ParseResult from the launching intent and
 * fills groupedData (line text to items) and displayKeys (row order). The adapter reads that map
 * and list directly, so any change must update both and then notify the adapter. Saving sends a
 * form-encoded POST on a background thread, then hands the outcome back to the UI thread.
 */
package com.bravotix

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.utils.ParseResult
import com.bravotix.utils.ParsedItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.DecimalFormat

class ClipboardConfirmationActivity : AppCompatActivity() {

    private lateinit var rvItems: RecyclerView
    private lateinit var tvTotalAmount: TextView
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var btnBack: ImageView

    /**
     * All IDs fall back to 0 when the intent lacks them; saveVoucherToBackend refuses to send
     * while subUserId or parentUserId is 0, but sessionId 0 is sent as is.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    private var parentUserId: Int = 0
    private var sessionId: Int = 0
    private var sessionName: String = ""

    /**
     * Keyed by ParsedItem.originalText. Each key in displayKeys appears once and has an entry
     * here; a row's index in displayKeys is its adapter position.
     */
    private val groupedData = mutableMapOf<String, MutableList<ParsedItem>>()
    private val displayKeys = mutableListOf<String>()
    private lateinit var adapter: SummaryAdapter

    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which registerForActivityResult requires.
     */
    private val detailLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A missing extra or data yields -1, which fails the range check below, so the result
            // is dropped.
            val groupIndex = result.data?.getIntExtra("group_index", -1) ?: -1
            val updatedItems = result.data?.getSerializableExtra("result_items") as? ArrayList<ParsedItem>

            // Only an in-range index with a list present is applied. An empty list still replaces
            // the group, so the row stays and shows 0.
            if (groupIndex in 0 until displayKeys.size && updatedItems != null) {
                val key = displayKeys[groupIndex]
                // The key is unchanged and only its list is swapped, so the same row rebinds with
                // the new group total.
                groupedData[key] = updatedItems.toMutableList()
                adapter.notifyItemChanged(groupIndex)
                updateTotal()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard_confirmation)

        rvItems = findViewById(R.id.rvItems)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        tvTitle = findViewById(R.id.tvTitle)
        btnSave = findViewById(R.id.btnSave)
        btnCancel = findViewById(R.id.btnCancel)
        btnBack = findViewById(R.id.btnBack)

        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        sessionId = intent.getIntExtra("session_id", 0)
        sessionName = intent.getStringExtra("session_name") ?: ""
        // When absent, the loop below does nothing and the screen opens empty with a total of 0.
        val parseResult = intent.getSerializableExtra("parse_result") as? ParseResult

        // Group parsed items by the original text line they came from
        parseResult?.rawItems?.forEach { item ->
            val key = item.originalText
            // The first item seen for a line fixes that row's position; later items with the same
            // originalText join it. For example, three items all from "12 34 500" become one row
            // whose amount is their sum.
            if (!groupedData.containsKey(key)) {
                groupedData[key] = mutableListOf()
                displayKeys.add(key)
            }
            groupedData[key]?.add(item)
        }

        tvTitle.text = "ထည့်သွင်းထားတဲ့ စာရင်းများကို မှန်/မမှန် စစ်ဆေး အတည်ပြုပါ"
        setupRecyclerView()
        updateTotal()

        btnBack.setOnClickListener { finish() }
        btnCancel.setOnClickListener { finish() }
        btnSave.setOnClickListener { saveVoucherToBackend() }
    }

    private fun setupRecyclerView() {
        // The adapter receives these same list and map objects, so later mutations here show up
        // once it is notified.
        adapter = SummaryAdapter(displayKeys, groupedData) { position, key ->
            openDetailPage(position, key)
        }
        rvItems.layoutManager = LinearLayoutManager(this)
        rvItems.adapter = adapter
    }

    private fun updateTotal() {
        // Adds every amount across all groups: groups [100, 200] and [50] give 350, and 1234567 is
        // shown with thousands grouping as 1,234,567.
        val total = groupedData.values.sumOf { list -> list.sumOf { it.amount } }
        tvTotalAmount.text = "စုစုပေါင်း: ${DecimalFormat("#,###").format(total)}"
    }

    private fun openDetailPage(groupIndex: Int, originalText: String) {
        // Stops without launching if the key has been removed.
        val items = groupedData[originalText] ?: return
        val intent = Intent(this, ClipboardDetailActivity::class.java).apply {
            putExtra("original_text", originalText)
            // Copied into an ArrayList so the list goes through the Serializable putExtra
            // overload; the index comes back to say which group to replace.
            putExtra("items", ArrayList(items))
            putExtra("group_index", groupIndex)
        }
        detailLauncher.launch(intent)
    }

    private fun saveVoucherToBackend() {
        // 0 is the intent default, so this catches IDs that were never passed.
        if (subUserId == 0 || parentUserId == 0) {
            Toast.makeText(this, "Invalid user data", Toast.LENGTH_SHORT).show()
            Log.e("ClipboardSave", "Invalid IDs: sub=$subUserId, parent=$parentUserId")
            return
        }
        // Happens after every row has been deleted, or when nothing was parsed.
        if (groupedData.isEmpty()) {
            Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // mutableMapOf keeps insertion order, so items are sent grouped in row order.
        val allItems = groupedData.values.flatten()
        val totalAmount = allItems.sumOf { it.amount }

        Log.d("ClipboardSave", "Items: ${allItems.size}, Total: $totalAmount")

        // Not cancelable, so the user cannot leave it while the request runs; each exit of the
        // thread below dismisses it, through handleVoucherResponse or a catch block.
        val progressDialog = AlertDialog.Builder(this)
            .setMessage("သိမ်းဆည်းနေပါသည်...")
            .setCancelable(false)
            .create()
        progressDialog.show()

        // Built on the UI thread before the thread starts, so the thread only reads this finished
        // snapshot.
        val itemsJson = JSONArray().apply {
            allItems.forEach { item ->
                put(JSONObject().apply {
                    put("number", item.number)
                    put("amount", item.amount)
                })
            }
        }

        Log.d("ClipboardSave", "Items JSON: $itemsJson")

        // Android rejects network calls on the main thread, so the request runs on a plain thread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("${Backend.url}add_voucher.php")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                // Both limits are 15 seconds; going over either raises SocketTimeoutException,
                // handled below.
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The numbers go in raw; the JSON items and sessionName are URL-encoded because
                // they can contain &, = or non-ASCII text that would break the form body.
                val postData = "sub_user_id=$subUserId" +
                        "&parent_user_id=$parentUserId" +
                        "&total_amount=$totalAmount" +
                        "&items=${URLEncoder.encode(itemsJson.toString(), "UTF-8")}" +
                        "&session_id=$sessionId" +
                        "&session_name=${URLEncoder.encode(sessionName, "UTF-8")}"

                Log.d("ClipboardSave", "Sending request...")
                Log.d("ClipboardSave", "Post data length: ${postData.length}")

                // The body has to be written and the stream closed before responseCode is read,
                // since reading it sends the request.
                conn.outputStream.use { os ->
                    os.write(postData.toByteArray(Charsets.UTF_8))
                    os.flush()
                }

                val responseCode = conn.responseCode
                Log.d("ClipboardSave", "Response code: $responseCode")

                // For error codes HttpURLConnection puts the body on errorStream, which can be
                // null, so a fixed text stands in.
                val response = if (responseCode == 200) {
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "No error details"
                }

                Log.d("ClipboardSave", "Response: $response")

                // Dialogs and toasts must be touched on the main thread.
                runOnUiThread {
                    handleVoucherResponse(progressDialog, responseCode, response)
                }

            } catch (e: SocketTimeoutException) {
                Log.e("ClipboardSave", "Timeout: ${e.message}")
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Connection timeout. Check internet.", Toast.LENGTH_LONG).show()
                }
            } catch (e: UnknownHostException) {
                Log.e("ClipboardSave", "Unknown host: ${e.message}")
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Cannot reach server. Check internet.", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e("ClipboardSave", "Exception: ${e.javaClass.simpleName} - ${e.message}")
                e.printStackTrace()
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs after success and after every caught failure.
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Only a 200 whose JSON has status "success" closes the screen with RESULT_OK. Every other
     * outcome leaves the screen and data in place so Save can be pressed again; for example
     * {"status":"fail","message":"x"} shows "Error: x", and no message shows "Unknown error".
     */
    private fun handleVoucherResponse(progressDialog: AlertDialog, responseCode: Int, response: String) {
        progressDialog.dismiss()

        if (responseCode == 200) {
            try {
                // Throws JSONException when the body is not a JSON object, for example an HTML
                // error page.
                val jsonResponse = JSONObject(response)
                if (jsonResponse.optString("status") == "success") {
                    Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                } else {
                    val message = jsonResponse.optString("message", "Unknown error")
                    Toast.makeText(this, "Error: $message", Toast.LENGTH_LONG).show()
                    Log.e("ClipboardSave", "Server error: $message")
                }
            } catch (e: JSONException) {
                Toast.makeText(this, "Invalid server response", Toast.LENGTH_LONG).show()
                Log.e("ClipboardSave", "JSON parse error: ${e.message}")
                Log.e("ClipboardSave", "Raw response: $response")
            }
        } else {
            Toast.makeText(this, "Server error: $responseCode", Toast.LENGTH_LONG).show()
            Log.e("ClipboardSave", "HTTP error $responseCode: $response")
        }
    }

    /**
     * Removes the row's key from both groupedData and displayKeys, then updates the list and the
     * total.
     */
    private fun showDeleteDialog(position: Int, key: String) {
        AlertDialog.Builder(this)
            .setTitle("ဖျက်ရန် အတည်ပြုပါ")
            .setMessage("'$key' ကို ဖျက်မည်လား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                groupedData.remove(key)
                // Assumes position still points at key in displayKeys; both structures must shrink
                // together to keep the index-to-key match.
                displayKeys.removeAt(position)
                adapter.notifyItemRemoved(position)
                // Rebinds the rows after the removed one so their long-click listeners capture
                // their new, shifted positions.
                adapter.notifyItemRangeChanged(position, displayKeys.size)
                updateTotal()
                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Holds the caller's live list and map without copying them; the activity mutates them and
     * sends the notify calls.
     */
    inner class SummaryAdapter(
        private val keys: List<String>,
        private val data: Map<String, List<ParsedItem>>,
        private val onClick: (Int, String) -> Unit
    ) : RecyclerView.Adapter<SummaryAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvOriginal: TextView = view.findViewById(R.id.tvOriginalText)
            val tvAmount: TextView = view.findViewById(R.id.tvGroupAmount)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_clipboard_summary, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val key = keys[position]
            // A key missing from the map shows as a row with 0.
            val items = data[key] ?: emptyList()
            val groupTotal = items.sumOf { it.amount }

            holder.tvOriginal.text = key
            holder.tvAmount.text = DecimalFormat("#,###").format(groupTotal)

            holder.itemView.setOnClickListener {
                // adapterPosition is read when the click happens, so it reflects removals made
                // after binding.
                onClick(holder.adapterPosition, key)
            }
            holder.itemView.setOnLongClickListener {
                // Uses the position captured at bind time, which is why deletions rebind the
                // following rows.
                showDeleteDialog(position, key)
                true
            }
        }

        /**
         * One row per distinct source line.
         */
        override fun getItemCount() = keys.size
    }
}
