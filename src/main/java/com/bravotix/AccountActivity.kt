/*
 * Shows the settings screen inside a Material theme and surface, and closes the activity when that
 * screen asks to go back.
 */
package com.bravotix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.bravotix.accounts.SettingsScreen
import com.bravotix.ledger.AppState

class AccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    val state = AppState().also {
                        // The application context, not the activity, goes into AppState's shared
                        // field, so the stored context stays valid after this activity finishes.
                        AppState.appContext = applicationContext
                    }
                    SettingsScreen(
                        state = state,
                        onBack = { finish() }
                    )
                }
            }
        }
    }
}
