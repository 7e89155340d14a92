/*
 * Shows one sub-user's vouchers for the chosen session and date, loading them from the backend and
 * letting the user open or delete each one. The sub-user comes from the launching intent. Session
 * id and date are read from shared preferences in both onCreate and onResume, with today's date as
 * the fallback. fetchVouchers and deleteVoucher each make their HTTP call on a new single-thread
 * executor and post the result to the main looper, where parseVouchers builds a fresh adapter. A
 * successful delete fetches again, and the delete dialog is only offered while a voucher is at
 * most five minutes old.
 */
package com.bravotix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class VoucherListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageView

    /**
     * Has no backing field, so Backend.url is read again every time a request URL is built.
     */
    private val BASE_URL get() = Backend.url
    /**
     * Zero means the intent carried no id; onCreate closes the screen in that case.
     */
    private var subUserId = 0
    private var subUserName = ""
    private var sessionId = 0
    /**
     * Kept in yyyy-MM-dd form and sent as the date query parameter.
     */
    private var selectedDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_list)

        // Get sub-user info from intent
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""

        // Get session and date info from preferences
        val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        selectedDate = prefs.getString("SELECTED_DATE", "") ?: ""
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        // Calling finish inside onCreate skips onStart and onResume for this instance, so onResume
        // never reaches fetchVouchers while the lateinit views are still unassigned.
        if (subUserId == 0) {
            Toast.makeText(this, "Sub User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)

        tvTitle.text = "$subUserName - ဘောင်ချာများ"

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        // On a normal start onResume runs right after this, so two fetches are made and the
        // adapter from whichever response is posted last stays on screen.
        fetchVouchers()
    }

    override fun onResume() {
        super.onResume()
        // Refresh data when returning to this activity
        val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // Reading the preferences again means a session or date picked on another screen takes
        // effect when the user comes back here.
        sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        selectedDate = prefs.getString("SELECTED_DATE", "") ?: ""
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }
        fetchVouchers()
    }

    private fun fetchVouchers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                // A session id of 0 or less is left out of the query. With session 3 the URL ends
                // in sub_user_id=12&session_id=3&date=2024-05-01 shape.
                var urlString = "${BASE_URL}get_vouchers.php?sub_user_id=$subUserId"
                if (sessionId > 0) {
                    urlString += "&session_id=$sessionId"
                }
                if (selectedDate.isNotEmpty()) {
                    urlString += "&date=$selectedDate"
                }
                val url = URL(urlString)

                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Only the connect phase has a 5 second limit; no read timeout is set.
                conn.connectTimeout = 5000

                // Any status other than 200 ends in the generic error toast and the body is not
                // read.
                if (conn.responseCode == 200) {
                    val inputStream = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                    val response = reader.use { it.readText() }

                    // Parsing is posted to the main thread because parseVouchers touches the
                    // RecyclerView and shows toasts.
                    handler.post { parseVouchers(response) }
                } else {
                    handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            } finally {
                conn?.disconnect()
            }
        }
        // shutdown does not cancel the task already submitted; it lets the thread end once that
        // task finishes.
        executor.shutdown()
    }

    private fun parseVouchers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // If status is missing or not success, nothing happens and the list on screen stays as
            // it was.
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val vouchers = ArrayList<Voucher>()

                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    // The required keys throw when absent, which lands in the catch below.
                    // item_count defaults to 0, and sub_user_name falls back to the intent's name
                    // when it is absent or JSON null.
                    vouchers.add(
                        Voucher(
                            id = item.getInt("id"),
                            subUserId = item.getInt("sub_user_id"),
                            parentUserId = item.getInt("parent_user_id"),
                            voucherNo = item.getInt("voucher_no"),
                            totalAmount = item.getInt("total_amount"),
                            createdAt = item.getString("created_at"),
                            itemCount = if (item.has("item_count")) item.getInt("item_count") else 0,
                            subUserName = if (item.has("sub_user_name") && !item.isNull("sub_user_name")) item.getString("sub_user_name") else subUserName
                        )
                    )
                }

                // A new adapter replaces the old one on every fetch. The first lambda opens the
                // detail screen, and the second goes through the expiry check before offering
                // deletion.
                val adapter = VoucherAdapter(vouchers,
                    { voucher ->
                        val intent = Intent(this, VoucherDetailActivity::class.java)
                        intent.putExtra("voucher_id", voucher.id)
                        // Also covers a server value that is present but empty.
                        intent.putExtra("sub_user_name", voucher.subUserName.ifEmpty { subUserName })
                        startActivity(intent)
                    },
                    { voucher ->
                        // Check if voucher is expired (5 mins)
                        if (isExpired(voucher.createdAt)) {
                            Toast.makeText(this, "သက်မှတ်ချိန်ကျော်သွားပါပီ", Toast.LENGTH_SHORT).show()
                        } else {
                            showDeleteConfirmation(voucher)
                        }
                    }
                )
                recyclerView.adapter = adapter
                
                // Scroll to bottom to show last voucher
                if (vouchers.isNotEmpty()) {
                    // Scrolls to the last index, for example position 2 when there are three
                    // vouchers.
                    recyclerView.scrollToPosition(vouchers.size - 1)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeleteConfirmation(voucher: Voucher) {
        AlertDialog.Builder(this)
            .setTitle("ဘောင်ချာဖျက်မည်")
            .setMessage("ဘောင်ချာ #${String.format("%02d", voucher.voucherNo)} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteVoucher(voucher.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    private fun deleteVoucher(voucherId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(BASE_URL + "delete_voucher.php")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val postData = "voucher_id=$voucherId"
                // The writer uses the platform default charset. It is closed before responseCode
                // is read, so the full body is sent first.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                if (conn.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    val response = reader.use { it.readText() }

                    handler.post {
                        try {
                            val json = JSONObject(response)
                            // On success the list is reloaded, which builds a new adapter without
                            // the deleted row. Otherwise the server's message is shown when it has
                            // one.
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                fetchVouchers() // Refresh list
                            } else {
                                val msg = if (json.has("message")) json.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "ဖျက်၍မရပါ", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    handler.post { Toast.makeText(this, "ဖျက်၍မရပါ", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            } finally {
                conn?.disconnect()
            }
        }
        executor.shutdown()
    }

    private fun isExpired(created: String): Boolean {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val date = sdf.parse(created)
            // The text is parsed in the device time zone, and a difference of exactly 300000 ms
            // still counts as fresh. Six minutes gives 360000 > 300000, so the voucher is expired.
            // A parse failure returns false, so the delete dialog is still offered.
            date != null && (System.currentTimeMillis() - date.time > 5 * 60 * 1000)
        } catch (e: Exception) { false }
    }
}
