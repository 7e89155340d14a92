/*
 * Shows one voucher's numbers, their amounts and the total. voucher_id and sub_user_name come from
 * the intent. onResume calls fetchDetails, which loads get_voucher_details.php on a background
 * thread and posts the body to parseDetails. parseDetails replaces the items list that the
 * RecyclerView adapter reads and updates the total. Because the load runs on every resume, rows
 * added through the keypad opened by the add button appear on return.
 */
package com.bravotix

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.keypad.KeypadActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.concurrent.Executors
import org.json.JSONObject

class VoucherDetailActivity : AppCompatActivity() {

    private val BASE_URL get() = Backend.url
    /**
     * 0 when the intent has no voucher_id; the value is still used in the request.
     */
    private var voucherId = 0
    private var subUserName = ""
    private val items = ArrayList<VoucherItem>()
    /**
     * Groups thousands with commas, so 1500 prints as 1,500.
     */
    private val df = DecimalFormat("#,###")

    private lateinit var rvDetailItems: RecyclerView
    private lateinit var tvTotalAmount: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_detail)

        voucherId = intent.getIntExtra("voucher_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""

        rvDetailItems = findViewById(R.id.rvDetailItems)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        findViewById<TextView>(R.id.tvTitle).text = "$subUserName - ဘောင်ချာ"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.fabAdd).setOnClickListener {
            val intent = Intent(this, KeypadActivity::class.java)
            intent.putExtra("is_add_to_voucher", true)
            intent.putExtra("voucher_id", voucherId)
            intent.putExtra("sub_user_name", subUserName)
            // The session id is read from UserPrefs under SELECTED_SESSION_ID, or 0 if it is
            // absent.
            intent.putExtra("session_id", getSharedPreferences("UserPrefs", MODE_PRIVATE).getInt("SELECTED_SESSION_ID", 0))
            startActivity(intent)
        }

        rvDetailItems.layoutManager = LinearLayoutManager(this)
        rvDetailItems.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Rows are plain TextViews built in code, so binding only sets text such as 12  -
            // 1,500.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply { textSize = 16f; setPadding(32, 16, 32, 16) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = "${items[position].number}  -  ${df.format(items[position].amount)}"
            }
            override fun getItemCount() = items.size
        }
    }

    override fun onResume() {
        super.onResume()
        fetchDetails()
    }

    private fun fetchDetails() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                conn = URL("${BASE_URL}get_voucher_details.php?voucher_id=$voucherId").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                // Only status 200 is read. Any other code, like a thrown exception, ends in a
                // network-error toast, and the connection is closed either way.
                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseDetails(response) }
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
        executor.shutdown()
    }

    private fun parseDetails(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Any other status leaves the list and the total unchanged and shows no message.
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // Entries are parsed into a new list first, so a bad entry throws before items is
                // cleared and the old rows stay.
                val parsed = ArrayList<VoucherItem>()
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    // The fields go into VoucherItem in the order id, voucher_id, number, amount;
                    // a missing field throws and is reported below.
                    parsed.add(VoucherItem(item.getInt("id"), item.getInt("voucher_id"), item.getString("number"), item.getInt("amount")))
                }
                items.clear()
                items.addAll(parsed)
                rvDetailItems.adapter?.notifyDataSetChanged()
                // Example: amounts 1200 and 300 show as 1,500 KS.
                tvTotalAmount.text = "စုစုပေါင်း: ${df.format(items.sumOf { it.amount })} KS"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
        }
    }
}
