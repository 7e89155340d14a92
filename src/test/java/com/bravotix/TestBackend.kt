package com.bravotix

import android.content.Context
import android.os.Looper
import bravotix.backend.BackendStub
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in for a test and points the app's one backend setting at it. */
object TestBackend {
    /** [extraSeed]: seed lines added to stubs/backend/seed.txt (format at its top). */
    fun start(extraSeed: String? = null): BackendStub {
        // The base seed plus a newline and the extra lines, in a temp file. With no extras the
        // path is null.
        val path = extraSeed?.let { Files.createTempFile("seed", ".txt").also { p -> Files.writeString(p, Files.readString(Paths.get("stubs/backend/seed.txt")) + "\n" + it) } }
        // Port 0 takes a free port, so backends of different tests never clash.
        val backend = BackendStub.start(0, path)
        // Set only after start, once the port is known.
        System.setProperty("bravotix.backend", backend.baseUrl())
        return backend
    }

    /** A faulty backend, set as the app's: every request gets [status] and [body]. Stop it with stop(0). */
    fun faulty(status: Int, body: String): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The content length must be the byte count; a non-ASCII body has more bytes than chars.
        createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(status, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        start()
        // The "/" context answers every path, so any base path under it reaches this handler.
        System.setProperty("bravotix.backend", "http://127.0.0.1:${address.port}/backend/")
    }

    /** What LoginActivity stores for the seed agent, for tests that start behind the sign-in. */
    fun signIn(context: Context, sessionId: Int = 1, sessionName: String = "မနက်", date: String = java.time.LocalDate.now().toString()) {
        // commit() writes synchronously, so an activity built next sees these values.
        context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
            .putInt("USER_ID", 1).putString("USER_NAME", "agent")
            .putInt("USER_COMMISSION", 10).putInt("USER_COMPENSATION", 80).putBoolean("USER_ACCOUNT_IS_ACTIVE", true)
            .putInt("SELECTED_SESSION_ID", sessionId).putString("SELECTED_SESSION_NAME", sessionName)
            .putString("SELECTED_DATE", date).commit()
    }

    /** A GET answer of the stand-in, e.g. get("get_vouchers.php?sub_user_id=1"). */
    fun get(path: String): JSONObject = JSONObject(URL(System.getProperty("bravotix.backend") + path).readText())

    /** Runs the main looper until [done] holds (background fetches post their results there), at most 10 s. */
    fun waitUntil(done: () -> Boolean) {
        // The deadline uses the wall clock, because the looper's clock is simulated.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // idleFor runs posts that fall due within 50 simulated ms. The sleep gives background
            // threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // One last idle runs whatever was posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle()
        // Fails the test instead of letting it go on with the condition unmet.
        check(done()) { "condition not reached in 10 s" }
    }
}
