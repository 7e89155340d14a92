package com.bravotix

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import bravotix.backend.BackendStub
import com.bravotix.store.SellerPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var backend: BackendStub

    @Before fun start() { backend = TestBackend.start() }
    @After fun stop() = backend.stop()

    @Test
    fun dateAndSessionChoiceLandInThePrefs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnDatePicker).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2026, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { SellerPrefs.getSelectedDate(activity) == "2026-01-15" }
        assertEquals("2026-01-15", activity.findViewById<Button>(R.id.btnDatePicker).text)

        activity.findViewById<View>(R.id.layoutTimeSelect).performClick()
        TestBackend.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("2", SellerPrefs.getCurrentSalesTimeId(activity))
        assertEquals("ညနေ-16:30", activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("SELECTED_SESSION_NAME", null))
    }

    @Test
    fun eachButtonOpensItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mapOf(
            R.id.btnAccount to SubUserListActivity::class.java, R.id.btnMyAccount to MyAccountActivity::class.java,
            R.id.btnSummary to SummaryActivity::class.java, R.id.btnLedger to AccountActivity::class.java,
            R.id.profileCard to ProfileActivity::class.java, R.id.btnCopyEdit to CopyEditActivity::class.java
        ).forEach { (id, screen) ->
            activity.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
