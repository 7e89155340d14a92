package com.bravotix

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember

class RangeSummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        val userId = intent.getIntExtra("user_id", 0).takeIf { it > 0 }
            ?: prefs.getInt("USER_ID", 0)
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val baseDate = intent.getStringExtra("base_date")
        setContent {
            MaterialTheme {
                Surface {
                    RangeSummaryScreen(onBack = remember(this) { { finish() } }, userId = userId, subUserId = subUserId, subUserName = subUserName, baseDate = baseDate)
                }
            }
        }
    }
}
