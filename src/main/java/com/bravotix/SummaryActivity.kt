/*
 * Shows the summary screen inside a Material-themed Compose activity and closes the activity when
 * the screen signals it is done.
 */
package com.bravotix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class SummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    // finish() ends this activity, so closing the summary returns to the previous
                    // screen.
                    SummaryScreen(
                        onClose = { finish() }
                    )
                }
            }
        }
    }
}
