package com.bravotix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class MyAccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val userId = getSharedPreferences(
            "UserPrefs",
            MODE_PRIVATE
        ).getInt("USER_ID", 0)

        setContent {
            MaterialTheme {
                Surface {
                    MyAccountScreen(
                        userId = userId,
                        onBack = { finish() }
                    )
                }
            }
        }
    }
}
