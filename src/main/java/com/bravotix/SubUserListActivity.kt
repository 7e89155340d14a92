/*
 * Shows the signed-in parent user's sub users, fetched from the backend, and lets the parent add,
 * edit or delete them while the account is active. onCreate and onResume both read parent,
 * session, account and date values from the UserPrefs preferences and then call fetchSubUsers.
 * fetchSubUsers sends a GET on a worker thread and posts the response body to parseSubUsers on the
 * main thread. parseSubUsers turns each JSON row into a SubUser, passes the list to
 * CommissionActivity.initializeFromSubUsers and installs a new SubUserAdapter, whose edit and
 * delete callbacks open AddSubUserActivity or go through showDeleteConfirmation to deleteSubUser.
 * After a successful delete the list is fetched again from the server instead of being edited in
 * place.
 */
package com.bravotix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class SubUserListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView

    /**
     * The getter reads Backend.url on every access, so each request uses the value current at that
     * moment. Request URLs are built by appending a php file name directly to it, so it has to end
     * with a slash.
     */
    private val BASE_URL get() = Backend.url

    // Variables for Parent User, Session, and Account Status
    private var parentUserId: Int = 0
    /**
     * Zero means no session is selected, and fetchSubUsers then leaves out the session_id
     * parameter.
     */
    private var sessionId: Int = 0
    private var sessionName: String = ""
    /**
     * Both flags default to true when the preference is missing. isAccountActive is checked at
     * click time by the add button and by the adapter's edit and delete callbacks.
     */
    private var isSessionActive: Boolean = true
    private var isAccountActive: Boolean = true
    /**
     * Holds a yyyy-MM-dd string. It falls back to today's date whenever the preference is empty.
     */
    private var selectedDate: String = ""

    /**
     * Stays null until the first successful parse, so the updateSession call in onResume does
     * nothing before then.
     */
    private var subUserAdapter: SubUserAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_user_list)

        // 1. Get Parent ID from SharedPreferences
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // Zero is the missing-value default, and the check below treats it as no logged-in user.
        parentUserId = sharedPref.getInt("USER_ID", 0)
        
        // 1.1 Get Session Details
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        sessionName = sharedPref.getString("SELECTED_SESSION_NAME", "") ?: ""
        isSessionActive = sharedPref.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)
        
        // 1.2 Get Account Status
        isAccountActive = sharedPref.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
        
        // 1.3 Get Selected Date
        selectedDate = sharedPref.getString("SELECTED_DATE", "") ?: ""
        if (selectedDate.isEmpty()) {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            selectedDate = sdf.format(java.util.Date())
        }

        // This runs before any view is bound, so returning here skips all listeners and the
        // initial fetch.
        if (parentUserId == 0) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 2. Initialize Views
        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // 3. Setup Click Listeners
        btnBack.setOnClickListener {
            finish()
        }

        fabAdd.setOnClickListener {
            // Check if account is active before allowing to add sub user
            if (!isAccountActive) {
                // The same message string is shown by the edit and delete callbacks when the
                // account is inactive.
                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Only parent_user_id is passed here. The edit intent built in parseSubUsers also
            // carries id and the rest of the row's fields.
            val intent = Intent(this, AddSubUserActivity::class.java)
            // Pass parent ID to Add Activity
            intent.putExtra("parent_user_id", parentUserId)
            startActivity(intent)
        }

        // 4. Load Data
        fetchSubUsers()
    }

    override fun onResume() {
        super.onResume()
        // Refresh session and date data when returning from other activities
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // Repeats the reads from onCreate except USER_ID, so parentUserId keeps the value set in
        // onCreate. On first launch onResume runs right after onCreate, so fetchSubUsers is called
        // twice.
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        sessionName = sharedPref.getString("SELECTED_SESSION_NAME", "") ?: ""
        isSessionActive = sharedPref.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)
        isAccountActive = sharedPref.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
        selectedDate = sharedPref.getString("SELECTED_DATE", "") ?: ""
        if (selectedDate.isEmpty()) {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            selectedDate = sdf.format(java.util.Date())
        }

        // Update adapter session state
        subUserAdapter?.updateSession(sessionId, sessionName, isSessionActive, isAccountActive)
        
        // Always refresh data to get latest status and sales summaries
        fetchSubUsers()
    }

    /**
     * Each call creates its own single-thread executor. The worker reads parentUserId, sessionId
     * and selectedDate when it builds the URL, so it uses their values at that moment. The
     * response goes back through a main-looper Handler because parseSubUsers touches views.
     */
    private fun fetchSubUsers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                // Use the parentUserId dynamically
                var urlStr = "${BASE_URL}get_sub_users.php?parent_user_id=$parentUserId"
                // Pass session_id if a session is selected
                if (sessionId > 0) {
                    // Example: with parentUserId 7, sessionId 3 and a date set, the URL becomes
                    // BASE_URL + "get_sub_users.php?parent_user_id=7&session_id=3&date=" followed
                    // by the date.
                    urlStr += "&session_id=$sessionId"
                }
                if (selectedDate.isNotEmpty()) {
                    urlStr += "&date=$selectedDate"
                }
                
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                // Only status 200 is read. Any other code gets the same toast as a thrown
                // exception, and the error body is not read.
                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseSubUsers(response)
                    }
                } else {
                    handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                // Catches failures from building the URL, connecting and reading the body alike.
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on both the success path and the failure path, so the connection is
                // released either way.
                conn?.disconnect()
            }
        }
        // shutdown does not cancel the task already submitted. The thread runs it to completion
        // and then ends, so executors do not pile up across calls.
        executor.shutdown()
    }

    /**
     * Runs on the main thread. If status is missing or not "success", the method returns without
     * touching the list, the adapter or the user. A malformed row or a missing data array aborts
     * the whole list, and the previous adapter stays in place.
     */
    private fun parseSubUsers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val list = ArrayList<SubUser>()

                for (i in 0 until dataArray.length()) {
                    // is_active counts as active only when it equals 1, so 0 or 2 both mean
                    // inactive. A missing key means active.
                    val obj = dataArray.getJSONObject(i)
                    // Default to true if is_active is missing, convert to boolean
                    val activeStatus = if (obj.has("is_active")) obj.getInt("is_active") == 1 else true

                    // Extract sales data (with defaults when missing)
                    val totalSales = if (obj.has("total_sales")) obj.getDouble("total_sales") else 0.0
                    // The sales figures are taken as sent, with 0.0 for missing keys. No
                    // relationship between total, commission and net is computed or checked here.
                    val commissionAmount = if (obj.has("commission_amount")) obj.getDouble("commission_amount") else 0.0
                    val netAmount = if (obj.has("net_amount")) obj.getDouble("net_amount") else 0.0

                    // Get password from PHP response
                    val password = if (obj.has("password") && !obj.isNull("password")) {
                        // has() alone is true for a JSON null, so isNull is also checked. Both the
                        // missing and the null case give an empty password.
                        obj.getString("password")
                    } else {
                        ""
                    }
                    
                    // Get display_id and compensation
                    val displayId = if (obj.has("display_id") && !obj.isNull("display_id")) {
                        obj.getInt("display_id")
                    } else {
                        // Falls back to the row's 1-based position. For example, the third row
                        // without display_id gets 3.
                        i + 1
                    }
                    val compensation = if (obj.has("compensation") && !obj.isNull("compensation")) {
                        obj.getInt("compensation")
                    } else {
                        // Missing or null compensation becomes 85.
                        85
                    }

                    // id, parent_user_id, username and commission_rate have no defaults. If any is
                    // absent, getInt or getString throws, and the catch below shows "Invalid
                    // Response".
                    list.add(
                        SubUser(
                            id = obj.getInt("id"),
                            parentUserId = obj.getInt("parent_user_id"),
                            displayId = displayId,
                            username = obj.getString("username"),
                            password = password,
                            commissionRate = obj.getInt("commission_rate"),
                            compensation = compensation,
                            isActive = activeStatus,
                            totalSales = totalSales,
                            commissionAmount = commissionAmount,
                            netAmount = netAmount
                        )
                    )
                }
                
                // Initialize summary data from sub users for use in CommissionActivity
                CommissionActivity.initializeFromSubUsers(list)

                // Setup Adapter with Delete and Edit Callbacks
                subUserAdapter = SubUserAdapter(
                    subUserList = list,
                    onEdit = { subUser ->
                        // Edit User Click Callback - Check if account is active
                        if (!isAccountActive) {
                            Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                        } else {
                            // Open AddSubUserActivity in edit mode
                            val intent = Intent(this, AddSubUserActivity::class.java)
                            // The intent carries every field of the row, including the password.
                            // is_active goes as an Int, 1 or 0, rather than a Boolean extra.
                            intent.putExtra("id", subUser.id)
                            intent.putExtra("display_id", subUser.displayId)
                            intent.putExtra("parent_user_id", parentUserId)
                            intent.putExtra("username", subUser.username)
                            intent.putExtra("password", subUser.password)
                            intent.putExtra("commission_rate", subUser.commissionRate)
                        intent.putExtra("compensation", subUser.compensation)
                            intent.putExtra("is_active", if (subUser.isActive) 1 else 0)
                            startActivity(intent)
                        }
                    },
                    onDelete = { subUser ->
                        // Delete Click Callback - Check if account is active
                        if (!isAccountActive) {
                            Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                        } else {
                            // Deletion always goes through the confirmation dialog first and never
                            // calls deleteSubUser directly.
                            showDeleteConfirmation(subUser)
                        }
                    },
                    sessionId = sessionId,
                    sessionName = sessionName,
                    isSessionActive = isSessionActive,
                    isAccountActive = isAccountActive
                )
                // Every successful parse replaces the adapter and copies in the session fields as
                // they are now. The callbacks read isAccountActive when clicked, so changes picked
                // up in onResume apply at once.
                recyclerView.adapter = subUserAdapter
            }
        } catch (e: Exception) {
            // Because the list is finished before the adapter is built, a failure on any row means
            // no part of the list is shown.
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The positive button calls deleteSubUser with the row's id. The negative button has a null
     * listener, so it only closes the dialog.
     */
    private fun showDeleteConfirmation(subUser: SubUser) {
        AlertDialog.Builder(this)
            .setTitle("ထိုးသားဖျက်မည်")
            .setMessage("${subUser.username} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteSubUser(subUser.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    // Function to call delete_sub_user.php
    private fun deleteSubUser(id: Int) {
        // Uses the same per-call executor and Handler pattern as fetchSubUsers. The form body is
        // just the id, for example "id=42".
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("${BASE_URL}delete_sub_user.php")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val postData = "id=$id"
                // The body is written, flushed and closed before responseCode is read, so the
                // request is complete when the status is checked.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // There are four outcomes: 200 with success toasts and refetches, 200 with another
                // status toasts the server's message or a fallback, any other code toasts the
                // fallback, and an exception toasts "Network Error".
                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        // JSON parsing happens on the main thread inside its own try, so a
                        // malformed body shows the fallback message.
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                // The refetch starts from the main thread and gets its own new
                                // executor.
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                // Refresh list to remove deleted user
                                fetchSubUsers()
                            } else {
                                // The server's message is shown when present. Otherwise the same
                                // fallback text is used as for non-200 and unparsable responses.
                                val msg = if(json.has("message")) json.getString("message") else "ဖျက်၍မရပါ"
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
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            } finally {
                conn?.disconnect()
            }
        }
        executor.shutdown()
    }

    private fun toggleSubUserStatus(id: Int, isActive: Boolean) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("${BASE_URL}toggle_sub_user_status.php")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val status = if (isActive) 1 else 0
                val postData = "id=$id&status=$status"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Reading the response code sends the request
                conn.responseCode

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Update Failed", Toast.LENGTH_SHORT).show()
                }
            } finally {
                conn?.disconnect()
            }
        }
        executor.shutdown()
    }
}
