/*
 * Stores the application context in AppState when the app process starts.
 */
package com.bravotix

import android.app.Application
import com.bravotix.ledger.AppState

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so later code can read it.
        AppState.appContext = applicationContext
    }
}
