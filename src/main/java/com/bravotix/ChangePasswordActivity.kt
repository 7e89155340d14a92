/*
 * Lets a signed-in user change their password on the backend. The confirm button checks the three
 * fields locally. changePassword then posts the old and new passwords, with the stored USER_ID, to
 * change_password.php on a one-off background thread. The JSON reply is handled on the main
 * thread: success removes any SESSION_PASSWORD from UserPrefs and closes the screen, any other
 * status shows the server's message, and any exception shows a network-error toast.
 */
package com.bravotix

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity() {

    /**
     * A getter, so each request re-reads Backend.url and picks up a changed bravotix.backend
     * property.
     */
    private val BASE_URL get() = Backend.url

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        val etOldPassword = findViewById<EditText>(R.id.etOldPassword)
        val etNewPassword = findViewById<EditText>(R.id.etNewPassword)
        val etConfirmPassword = findViewById<EditText>(R.id.etConfirmPassword)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnConfirmChange).setOnClickListener {
            // Each field is trimmed before the checks, so a field of only spaces counts as empty
            // and surrounding spaces never reach the server.
            val oldPassword = etOldPassword.text.toString().trim()
            val newPassword = etNewPassword.text.toString().trim()
            val confirmPassword = etConfirmPassword.text.toString().trim()

            if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
                Toast.makeText(this, "အချက်အလက်အားလုံး ဖြည့်ပေးပါ", Toast.LENGTH_SHORT).show()
            } else if (newPassword != confirmPassword) {
                Toast.makeText(this, "စကားဝှက်အသစ် မကိုက်ညီပါ", Toast.LENGTH_SHORT).show()
            } else {
                changePassword(oldPassword, newPassword)
            }
        }
    }

    private fun changePassword(oldPassword: String, newPassword: String) {
        val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // Falls back to 0 when no USER_ID was stored; LoginActivity is where it is written.
        val userId = prefs.getInt("USER_ID", 0)
        val handler = Handler(Looper.getMainLooper())

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val conn = URL("${BASE_URL}change_password.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Only the passwords are URL-encoded, so characters such as & or = stay inside
                // their own field: "a&b" is sent as a%26b. The user id is an Int and needs no
                // encoding.
                val postData = "user_id=$userId" +
                        "&old_password=" + URLEncoder.encode(oldPassword, "UTF-8") +
                        "&new_password=" + URLEncoder.encode(newPassword, "UTF-8")
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // A body that is not JSON throws here and ends in the catch below, where it is
                // shown as a network error.
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // Toasts and finish must run on the main thread, so the result is posted there.
                handler.post {
                    if (json.optString("status") == "success") {
                        prefs.edit().remove("SESSION_PASSWORD").apply() // the password is not kept on the device
                        Toast.makeText(this, "စကားဝှက် ပြောင်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this, json.optString("message", "စကားဝှက် ပြောင်း၍မရပါ"), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        // shutdown lets the queued request run to the end and then frees the thread.
        executor.shutdown()
    }
}
