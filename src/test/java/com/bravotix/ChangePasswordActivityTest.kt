/*
 * Robolectric tests of the password flow against a fresh backend stub, with TestBackend.signIn
 * called before each test. One test goes from the profile screen to ChangePasswordActivity and
 * changes the password; the other checks the refusals. loginStatus posts straight to login.php, so
 * each outcome is confirmed by the backend rather than by the screen.
 */
package com.bravotix

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import bravotix.backend.BackendStub
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {
    private lateinit var backend: BackendStub
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

    @Before fun setUp() {
        backend = TestBackend.start()
        TestBackend.signIn(app)
    }

    @After fun tearDown() = backend.stop()

    private fun loginStatus(password: String): String {
        val conn = URL(Backend.url + "login.php").openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write("username=agent&password=$password".toByteArray()) }
        return JSONObject(conn.inputStream.bufferedReader().readText()).getString("status")
    }

    private fun submit(activity: Activity, old: String, new: String, confirm: String) {
        activity.findViewById<EditText>(R.id.etOldPassword).setText(old)
        activity.findViewById<EditText>(R.id.etNewPassword).setText(new)
        activity.findViewById<EditText>(R.id.etConfirmPassword).setText(confirm)
        activity.findViewById<TextView>(R.id.btnConfirmChange).performClick()
    }

    @Test fun profileShowsTheAccountAndTheRightOldPasswordChangesIt() {
        // commit writes synchronously, so the value is in place before the screens run and its
        // removal can be checked.
        prefs.edit().putString("SESSION_PASSWORD", "agent123").commit()   // as an earlier version kept it
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val shown = listOf(R.id.tvUsername, R.id.tvCommission, R.id.tvCompensation, R.id.tvPassword)
            .map { profile.findViewById<TextView>(it).text.toString() }
        // The password field is masked even though SESSION_PASSWORD is set.
        assertEquals(listOf("agent", "10%", "80%", "******"), shown)   // the password is not shown

        profile.findViewById<TextView>(R.id.btnChangePassword).performClick()
        // The intent that the button started is used to build the real ChangePasswordActivity.
        val next = shadowOf(profile).nextStartedActivity
        assertEquals(ChangePasswordActivity::class.java.name, next.component!!.className)
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java, next).setup().get()
        submit(change, "agent123", "new456", "new456")
        // The screen finishes only on a success reply, so this waits out the network call.
        TestBackend.waitUntil { change.isFinishing }
        assertNull(prefs.getString("SESSION_PASSWORD", null))   // nor kept on the device
        assertEquals("success", loginStatus("new456"))
    }

    @Test fun emptyMismatchedOrWrongOldPasswordIsRefused() {
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        // The first two cases fail local validation, so their toasts are present at once with no
        // waiting.
        submit(change, "", "new456", "new456")
        assertEquals("အချက်အလက်အားလုံး ဖြည့်ပေးပါ", ShadowToast.getTextOfLatestToast())
        submit(change, "agent123", "new456", "new457")
        assertEquals("စကားဝှက်အသစ် မကိုက်ညီပါ", ShadowToast.getTextOfLatestToast())
        submit(change, "wrong", "new456", "new456")
        // A wrong old password needs the server's reply, so the test waits for its message. The
        // screen then stays open and the old password still signs in.
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Old password is wrong" }
        assertFalse(change.isFinishing)
        assertEquals("success", loginStatus("agent123"))
    }
}
