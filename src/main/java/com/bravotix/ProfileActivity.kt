/*
 * Shows the stored account profile from the UserPrefs preferences: username, commission and
 * compensation percentages, and a fixed masked password. Nothing is fetched. Values are read once
 * in onCreate, so changes made elsewhere appear only when the activity is created again. Back
 * closes the screen, and the button opens ChangePasswordActivity.
 */
package com.bravotix

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        val tvUsername = findViewById<TextView>(R.id.tvUsername)
        val tvCommission = findViewById<TextView>(R.id.tvCommission)
        val tvCompensation = findViewById<TextView>(R.id.tvCompensation)
        val tvPassword = findViewById<TextView>(R.id.tvPassword)
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val btnChangePassword = findViewById<AppCompatButton>(R.id.btnChangePassword)

        val sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE)

        // Load Data
        val username = sharedPref.getString("USER_NAME", "N/A")
        val password = "******" // the password is not kept on the device
        val commission = sharedPref.getInt("USER_COMMISSION", 0)
        val compensation = sharedPref.getInt("USER_COMPENSATION", 85) // Defaults to 85

        // Set Text
        tvUsername.text = username
        // Both values are stored as ints and shown with a percent sign, so 12 becomes "12%". A
        // missing commission shows "0%", and a missing username shows "N/A".
        tvCommission.text = "$commission%"
        tvCompensation.text = "$compensation%"
        tvPassword.text = password // Shown masked

        btnBack.setOnClickListener { finish() }

        btnChangePassword.setOnClickListener {
            // Opens the change password screen
            val intent = Intent(this, ChangePasswordActivity::class.java)
            // This screen stays on the back stack, so returning from the password screen lands
            // here again.
            startActivity(intent)
        }
    }
}
