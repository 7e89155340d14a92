/*
 * Signs a user in. The login button rejects empty fields. login then posts the URL-encoded
 * username and password to login.php on a background thread and hands the raw reply to
 * handleLoginResponse on the main thread. On a success reply, UserPrefs is filled with the values
 * the other screens read, MainActivity starts and this screen closes. A failed status shows the
 * server's message, and a network or parse error shows a toast.
 */
package com.bravotix

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONException
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString().trim()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "အမည်နှင့် စကားဝှက် ထည့်ပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            login(username, password)
        }
    }

    private fun login(username: String, password: String) {
        val handler = Handler(Looper.getMainLooper())
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val conn = URL("${Backend.url}login.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val postData = "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
                // use closes the writer, which flushes the form body before the response is read.
                OutputStreamWriter(conn.outputStream).use { it.write(postData) }
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                handler.post {
                    // JSON errors, including a success reply that lacks user_id or username,
                    // become a Login failed toast instead of an uncaught exception on the main
                    // thread.
                    try { handleLoginResponse(response) } catch (e: JSONException) { Toast.makeText(this, "Login failed", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Example: a success reply with no commission, compensation or is_active stores commission 0,
     * compensation 85 and an active account.
     */
    private fun handleLoginResponse(response: String) {
        val json = JSONObject(response)
        if (json.optString("status") != "success") {
            Toast.makeText(this, json.optString("message", "Login failed"), Toast.LENGTH_SHORT).show()
            return
        }
        // The values every other screen reads
        getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
            .putInt("USER_ID", json.getInt("user_id"))
            .putString("USER_NAME", json.getString("username"))
            .remove("SESSION_PASSWORD") // the password is not kept on the device
            .putInt("USER_COMMISSION", json.optInt("commission", 0))
            .putInt("USER_COMPENSATION", json.optInt("compensation", 85))
            .putBoolean("USER_ACCOUNT_IS_ACTIVE", json.optInt("is_active", 1) == 1)
            .apply()
        // Starts only after the editor's apply, whose in-memory update is immediate, so
        // MainActivity already reads the new values.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
