/*
 * Checks that rules travel both ways through RemoteSync.syncOnce against a StubProcess server.
 * Local rules and app limits marked with markLocalRulesChanged appear on the server's device
 * record after a sync. Rules posted by the parent arrive as a command, are acknowledged with
 * status ok, and end up in SettingsRepository. A per_device family allocation then sets
 * TimeEngine's limits. The engine is started with onboarding done first, since the last assertions
 * read its state.
 */
package com.welrovel.app.remote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.StubProcess
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.data.toRuleConfig
import com.welrovel.app.engine.TimeEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules go both ways through the sync, and a family allocation sets the device's budget. */
@RunWith(RobolectricTestRunner::class)
class RemoteRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun sync() = runBlocking { RemoteSync.syncOnce(app) }

    @Test
    fun localRulesGoUpParentRulesAndFamilyAllocationComeDown() = StubProcess().use { stub ->
        startOnboardedEngine(app)
        val device = pairAndClaim(app, stub)
        // Copies the engine's current rules, so the weekday limit of 50 is the only value changed.
        val local = TimeEngine.currentSettings.toRuleConfig().copy(weekdayLimitMinutes = 50)
        RemoteSync.markLocalRulesChanged(app, local, mapOf("com.example.game" to 20))
        sync()
        // The server's device record holds the uploaded rules under "rules" and the per-app limits
        // under "app_limits".
        stub.list("/admin/devices").first { it.getString("device_id") == device }.let {
            assertEquals(50, it.getJSONObject("rules").getInt("weekdayLimitMinutes"))
            assertEquals(20, it.getJSONObject("app_limits").getInt("com.example.game"))
        }

        val update = stub.post(
            "/admin/rules",
            """{"rules":{"limitMode":"TOTAL","weekdayLimitMinutes":45,"weekendLimitMinutes":45},"app_limits":{"com.example.game":30}}""",
        )
        sync()
        // The parent's rules update is delivered as a command. Its id, taken from the post
        // response, is looked up to confirm it ran.
        assertEquals("ok", stub.command(JSONObject(update).getString("id")).getString("status"))
        val settings = runBlocking { SettingsRepository(app).settings.first() }
        assertEquals(45 to 45, settings.weekdayLimitMinutes to settings.weekendLimitMinutes)
        assertEquals(mapOf("com.example.game" to 30), settings.appLimits)

        // per_device: the allocation's own minutes replace the device's rules (weekday and weekend alike here).
        stub.post("/admin/family", """{"family":{"mode":"per_device","allocation":{"minutes":33,"weekendMinutes":33}}}""")
        sync()
        // 33 minutes is 1980 seconds, and both the current and the daily limit take that value.
        assertEquals(33 * 60, TimeEngine.state.value.limitSeconds)
        assertEquals(33 * 60, TimeEngine.state.value.dailyLimitSeconds)
    }
}
