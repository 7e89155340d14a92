/*
 * Lets a user add a sub-user under a parent account, or edit an existing one, and posts the form
 * to a backend PHP endpoint. onCreate reads the parent id. When an "id" extra is present it fills
 * the fields from intent extras and enters edit mode; otherwise it asks the server for the next id
 * to display. Saving first checks a stored account-active flag, then validates the fields and
 * sends them on a background thread. Results return to the main thread through a Handler, and
 * handleResponse closes the screen only when the status is "success".
 */
package com.bravotix

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.io.OutputStreamWriter
import java.util.concurrent.Executors

class AddSubUserActivity : AppCompatActivity() {

    /**
     * This is a getter, so each read returns Backend.url at that moment. Endpoint file names are
     * appended to it with no separator in between.
     */
    private val BASE_URL get() = Backend.url

    private lateinit var etUsername: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var switchAccountStatus: SwitchCompat
    private lateinit var tvStatusLabel: TextView
    private lateinit var btnSave: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvNextId: TextView

    /**
     * Zero means the parent is unknown, and onCreate closes the screen in that case.
     */
    private var parentUserId: Int = 0
    private var isEditMode = false
    /**
     * Stays -1 in add mode; it is sent only when isEditMode is true.
     */
    private var editId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sub_user)

        // Initialize views
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        switchAccountStatus = findViewById(R.id.switchAccountStatus)
        tvStatusLabel = findViewById(R.id.tvStatusLabel)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        tvNextId = findViewById(R.id.tvNextId)

        // Get parent user ID
        parentUserId = intent.getIntExtra("parent_user_id", 0)

        // Check if parent ID exists
        if (parentUserId == 0) {
            Toast.makeText(this, "Parent user ID not found", Toast.LENGTH_SHORT).show()
            finish()
            // Returning here skips the listener setup and the network fetch, so a screen that is
            // already finishing starts no request.
            return
        }

        // Setup switch listener
        switchAccountStatus.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                tvStatusLabel.text = "ON"
                tvStatusLabel.setTextColor(resources.getColor(android.R.color.holo_green_dark, null))
            } else {
                tvStatusLabel.text = "OFF"
                tvStatusLabel.setTextColor(resources.getColor(android.R.color.holo_red_dark, null))
            }
        }

        // Check if we're in edit mode
        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)
            // If "display_id" is absent this falls back to editId, so an intent with only id 12
            // shows "12".
            val displayId = intent.getIntExtra("display_id", editId)
            tvNextId.text = displayId.toString()

            etUsername.setText(intent.getStringExtra("username") ?: "")
            etPassword.setText(intent.getStringExtra("password") ?: "")
            etCommission.setText(intent.getIntExtra("commission_rate", 0).toString())
            // The default of 85 matches the fallback that saveSubUser uses for a blank or
            // non-numeric compensation.
            etCompensation.setText(intent.getIntExtra("compensation", 85).toString())

            // Only the value 1 counts as active; a missing extra defaults to active, and any other
            // number turns the switch off.
            val isActive = intent.getIntExtra("is_active", 1) == 1
            switchAccountStatus.isChecked = isActive
        } else {
            // Add mode - fetch next ID
            fetchNextId()
        }

        // Back button
        btnBack.setOnClickListener {
            finish()
        }

        // Save button
        btnSave.setOnClickListener {
            val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // A missing key counts as active, so only a stored false blocks saving.
            val isAccountActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
            if (!isAccountActive) {
                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            saveSubUser()
        }
    }

    /**
     * Runs a GET request on a new single-thread executor and posts the result to the main looper.
     * A non-200 reply, or a status other than "success", leaves tvNextId unchanged. A JSON error
     * or network exception sets it to "1".
     */
    private fun fetchNextId() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}get_next_sub_user_id.php?parent_user_id=$parentUserId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == 200) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }

                    // Views may only be touched on the main thread, so the parse result and the
                    // text update are posted there.
                    handler.post {
                        try {
                            val json = JSONObject(responseText)
                            if (json.getString("status") == "success") {
                                val nextId = json.getInt("next_id")
                                tvNextId.text = nextId.toString()
                            }
                        } catch (e: Exception) {
                            tvNextId.text = "1"
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { tvNextId.text = "1" }
            }
        }
        // shutdown does not cancel the task already submitted; it lets that task finish and then
        // ends the thread.
        executor.shutdown()
    }

    /**
     * Checks run in order and stop at the first failure, each showing a toast. The request is only
     * built once every check passes.
     */
    private fun saveSubUser() {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val compensationStr = etCompensation.text.toString().trim()
        val isActive = if (switchAccountStatus.isChecked) 1 else 0

        if (username.isEmpty()) {
            Toast.makeText(this, "ထိုးသားအမည် ထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // In edit mode an empty password is allowed, and it is then left out of the request
        // entirely.
        if (password.isEmpty() && !isEditMode) {
            Toast.makeText(this, "\u1005\u1000\u102c\u1038\u1040\u103e\u1000\u103a \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b", Toast.LENGTH_SHORT).show()
            return
        }

        if (commissionStr.isEmpty()) {
            Toast.makeText(this, "ကော်မရှင် % ထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // A non-numeric commission becomes 0 and passes the range check, so "abc" is saved as 0. A
        // blank or invalid compensation becomes 85.
        val commission = commissionStr.toIntOrNull() ?: 0
        val compensation = compensationStr.toIntOrNull() ?: 85

        // The range is inclusive, so 100 is accepted and 101 is rejected.
        if (commission !in 0..100) {
            Toast.makeText(this, "ကော်မရှင် 0-100 အတွင်း ဖြစ်ရမည်", Toast.LENGTH_SHORT).show()
            return
        }

        if (compensation !in 0..100) {
            Toast.makeText(this, "\u1021\u101b\u1031\u102c\u103a\u1006 0-100 \u1021\u1010\u103d\u1004\u103a\u1038 \u1016\u103c\u1005\u103a\u101b\u1019\u100a\u103a", Toast.LENGTH_SHORT).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Determine endpoint based on mode
                val targetUrl = if (isEditMode) {
                    "${BASE_URL}update_sub_user.php"
                } else {
                    "${BASE_URL}add_sub_user.php"
                }

                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Only the text fields are URL-encoded. The other values are Ints, so their text
                // holds no characters that need escaping.
                var postData = "username=" + URLEncoder.encode(username, "UTF-8") +
                        "&commission_rate=$commission" +
                        "&compensation=$compensation" +
                        "&is_active=$isActive"

                if (password.isNotEmpty()) {
                    postData += "&password=" + URLEncoder.encode(password, "UTF-8")
                }

                // Edit requests name the record by id, while add requests name the owning parent
                // instead.
                if (isEditMode) {
                    postData += "&id=$editId"
                } else {
                    postData += "&parent_user_id=$parentUserId"
                }

                // The body is written and closed before responseCode is read. That read then waits
                // for the server's reply.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    // The body is read on the worker thread, and only the resulting string is
                    // handed to the main thread for parsing.
                    handler.post { handleResponse(responseText) }
                } else {
                    handler.post {
                        Toast.makeText(this@AddSubUserActivity, "Server Error: $responseCode", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this@AddSubUserActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. Success needs a status of exactly "success" and closes the screen.
     * Any other status shows the server's "message" or "Error" and keeps the form open for another
     * try. A body that is not JSON shows "Invalid Response".
     */
    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                val message = if (json.has("message")) json.getString("message") else "Error"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }
}
