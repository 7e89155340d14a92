/*
 * The home screen. It shows the selected date from SellerPrefs and the session name saved in
 * UserPrefs, lets the user change both, and opens the other screens. A chosen date is written back
 * through SellerPrefs. Choosing a session first fetches the sales times on a background thread,
 * then stores the chosen id in SellerPrefs and its name under SELECTED_SESSION_NAME.
 */
package com.bravotix

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bravotix.store.SalesTimeStore
import com.bravotix.store.SellerPrefs
import java.time.LocalDate
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        val btnDatePicker = findViewById<Button>(R.id.btnDatePicker)
        val tvSelectedTime = findViewById<TextView>(R.id.tvSelectedTime)

        btnDatePicker.text = SellerPrefs.getSelectedDate(this)
        prefs.getString("SELECTED_SESSION_NAME", null)?.let { tvSelectedTime.text = it }

        btnDatePicker.setOnClickListener {
            // parse needs the stored date in ISO yyyy-MM-dd form, which is the form
            // LocalDate.toString writes below.
            val current = LocalDate.parse(SellerPrefs.getSelectedDate(this))
            // DatePickerDialog counts months from 0, hence month + 1 here and monthValue - 1
            // below: March arrives as 2 and is stored as month 3.
            DatePickerDialog(this, { _, year, month, day ->
                val date = LocalDate.of(year, month + 1, day).toString()
                SellerPrefs.setSelectedDate(this, date)
                btnDatePicker.text = date
            }, current.year, current.monthValue - 1, current.dayOfMonth).show()
        }

        findViewById<View>(R.id.layoutTimeSelect).setOnClickListener {
            val handler = Handler(Looper.getMainLooper())
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                // Runs on the worker thread; the dialog is built only after posting back to the
                // main thread.
                val times = SalesTimeStore.fetchSalesTimesFromBackend(this)
                handler.post {
                    AlertDialog.Builder(this)
                        .setTitle("ရောင်းချိန် ရွေးပါ")
                        .setItems(times.map { it.name }.toTypedArray()) { _, which ->
                            SellerPrefs.setCurrentSalesTimeId(this, times[which].id)
                            prefs.edit().putString("SELECTED_SESSION_NAME", times[which].name).apply()
                            tvSelectedTime.text = times[which].name
                        }
                        .show()
                }
            }
            executor.shutdown()
        }

        // Each entry ties a view id to the screen that a click on it opens.
        mapOf(
            R.id.btnAccount to SubUserListActivity::class.java,
            R.id.btnMyAccount to MyAccountActivity::class.java,
            R.id.btnSummary to SummaryActivity::class.java,
            R.id.btnLedger to AccountActivity::class.java,
            R.id.profileCard to ProfileActivity::class.java,
            R.id.btnCopyEdit to CopyEditActivity::class.java
        ).forEach { (id, screen) ->
            findViewById<View>(id).setOnClickListener { startActivity(Intent(this, screen)) }
        }
    }
}
