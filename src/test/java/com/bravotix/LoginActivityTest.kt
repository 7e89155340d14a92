/*
 * Drives the login screen against the test backend: a right password, an empty or wrong one, and
 * replies that parse as no account. Each test types into the two fields and clicks login through
 * signIn, then waits for the asynchronous result: the screen finishing, or a toast. The stored
 * UserPrefs values show what a successful login keeps, and their absence shows what a failed one
 * does not.
 */
package com.bravotix

import android.content.Context
import android.widget.Button
import android.widget.EditText
import bravotix.backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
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
class LoginActivityTest {
    private lateinit var backend: BackendStub

    /**
     * No seed script is passed, so the backend starts with only its default account data.
     */
    @Before fun start() { backend = TestBackend.start() }
    @After fun stop() = backend.stop()

    /**
     * Clicks even when a field is empty, so validation inside the activity is what gets tested.
     */
    private fun signIn(activity: LoginActivity, username: String, password: String) {
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
    }

    @Test
    fun rightPasswordStoresTheAccountAndOpensMain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
            .putString("SESSION_PASSWORD", "agent123").commit()   // as an earlier version kept it
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        signIn(activity, "agent", "agent123")
        // The login call returns off the click, and the activity finishes only after the reply
        // arrives.
        TestBackend.waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val prefs = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // 0 is the default for a missing key, so 1 shows the backend's user id was written.
        assertEquals(1, prefs.getInt("USER_ID", 0))
        assertEquals("agent", prefs.getString("USER_NAME", null))
        assertNull(prefs.getString("SESSION_PASSWORD", null))   // the password is not kept on the device
        // The commission and compensation come from the account in the backend's reply.
        assertEquals(10, prefs.getInt("USER_COMMISSION", 0))
        assertEquals(80, prefs.getInt("USER_COMPENSATION", 0))
    }

    @Test
    fun wrongPasswordOrEmptyFieldStays() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        signIn(activity, "agent", "")
        // Read right after the click with no wait: the empty-field check happens before any
        // network call.
        assertEquals("အမည်နှင့် စကားဝှက် ထည့်ပါ", ShadowToast.getTextOfLatestToast())
        signIn(activity, "agent", "wrong")
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid username or password" }   // the backend's message
        assertNull(shadowOf(activity).nextStartedActivity)
        // USER_ID still reads the default 0, so the failed login stored nothing.
        assertEquals(0, activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getInt("USER_ID", 0))
    }

    @Test
    fun aReplyThatIsNotAnAccountStays() {
        // One reply is not JSON at all, and the other is JSON with a success status but no account
        // fields; both must be treated as failures.
        listOf("<html>Service Unavailable</html>", """{"status":"success"}""").forEach { body ->
            val server = TestBackend.faulty(200, body)
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            // Cleared so the wait below cannot be satisfied by a toast from the previous loop
            // pass.
            ShadowToast.reset()
            signIn(activity, "agent", "agent123")
            TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Login failed" }
            assertNull(shadowOf(activity).nextStartedActivity)
            // Stopped inside the loop so the next body gets its own server.
            server.stop(0)
        }
    }
}
