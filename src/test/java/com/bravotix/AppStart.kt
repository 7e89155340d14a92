package com.bravotix

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: runs the launcher activity the manifest names, in Robolectric (the app's host
 * here), against the backend stand-in (or -Dbravotix.backend=URL), signs in with the seed account and prints
 * the main screen's texts. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Starts the local backend only when bravotix.backend is unset. With a URL given, backend
        // stays null and stop is skipped.
        val backend = if (System.getProperty("bravotix.backend") == null) TestBackend.start() else null
        val app = RuntimeEnvironment.getApplication()
        // The launcher class comes from the manifest's launch intent, so it follows manifest
        // changes.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // Credentials can be overridden with -Duser and -Dpassword.
        launcher.findViewById<EditText>(R.id.etUsername).setText(System.getProperty("user", "agent"))
        launcher.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("password", "agent123"))
        launcher.findViewById<Button>(R.id.btnLogin).performClick()
        // Login completes asynchronously. Wait for the started activity before building
        // MainActivity from that intent.
        TestBackend.waitUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        println("${launcher.javaClass.simpleName} -> ${main.javaClass.simpleName}")
        printTexts(main.window.decorView)
        backend?.stop()
    }

    /**
     * A depth-first walk printing every TextView, which includes Buttons and EditTexts.
     */
    private fun printTexts(view: View) {
        if (view is TextView) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
