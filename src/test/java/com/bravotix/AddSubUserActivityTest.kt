package com.bravotix

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import bravotix.backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddSubUserActivityTest {
    private lateinit var backend: BackendStub

    @Before fun start() { backend = TestBackend.start("sub 5 1 1 ko_aung pw5 10 80 1") }
    @After fun stop() = backend.stop()

    private fun open(intent: Intent) = Robolectric.buildActivity(AddSubUserActivity::class.java, intent).setup().get()

    private fun AddSubUserActivity.fill(name: String, password: String, commission: String, compensation: String) {
        findViewById<EditText>(R.id.etUsername).setText(name)
        findViewById<EditText>(R.id.etPassword).setText(password)
        findViewById<EditText>(R.id.etCommission).setText(commission)
        findViewById<EditText>(R.id.etCompensation).setText(compensation)
        findViewById<android.view.View>(R.id.btnSave).performClick()
    }

    private fun subUser(id: Int) = TestBackend.get("get_sub_users.php?parent_user_id=1").getJSONArray("data").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.single { it.getInt("id") == id }
    }

    @Test
    fun addShowsTheNextIdValidatesAndSaves() {
        val activity = open(Intent(RuntimeEnvironment.getApplication(), AddSubUserActivity::class.java).putExtra("parent_user_id", 1))
        TestBackend.waitUntil { activity.findViewById<TextView>(R.id.tvNextId).text == "2" }
        listOf(
            arrayOf("", "pw", "10", "80") to "ထိုးသားအမည် ထည့်ပေးပါ",
            arrayOf("mg", "", "10", "80") to "စကားဝှက် ထည့်ပေးပါ",
            arrayOf("mg", "pw", "", "80") to "ကော်မရှင် % ထည့်ပေးပါ",
            arrayOf("mg", "pw", "101", "80") to "ကော်မရှင် 0-100 အတွင်း ဖြစ်ရမည်",
            arrayOf("mg", "pw", "10", "101") to "အရော်ဆ 0-100 အတွင်း ဖြစ်ရမည်"
        ).forEach { (fields, toast) ->
            activity.fill(fields[0], fields[1], fields[2], fields[3])
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        activity.fill("mg_mg", "pw6", "12", "85")
        TestBackend.waitUntil { activity.isFinishing }
        val added = TestBackend.get("get_sub_users.php?parent_user_id=1").getJSONArray("data").getJSONObject(1)
        assertEquals("mg_mg", added.getString("username"))
        assertEquals(12, added.getInt("commission_rate"))
    }

    @Test
    fun editUpdatesTheSubUser() {
        val activity = open(Intent(RuntimeEnvironment.getApplication(), AddSubUserActivity::class.java)
            .putExtra("parent_user_id", 1).putExtra("id", 5).putExtra("display_id", 1).putExtra("username", "ko_aung")
            .putExtra("commission_rate", 10).putExtra("compensation", 80).putExtra("is_active", 1))
        assertEquals("1", activity.findViewById<TextView>(R.id.tvNextId).text)
        activity.fill("ko_aung", "", "15", "90")
        TestBackend.waitUntil { activity.isFinishing }
        assertEquals(15, subUser(5).getInt("commission_rate"))
        assertEquals(90, subUser(5).getInt("compensation"))
    }
}
