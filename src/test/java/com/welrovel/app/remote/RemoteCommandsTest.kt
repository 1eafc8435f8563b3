package com.welrovel.app.remote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.StubProcess
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Parent commands delivered by a sync are carried out through the engine and acknowledged. */
@RunWith(RobolectricTestRunner::class)
class RemoteCommandsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun sync() = runBlocking { RemoteSync.syncOnce(app) }

    @Test
    fun lockNowLocksAndIsAcknowledgedOnceWhileInvalidCommandsAreRefused() = StubProcess().use { stub ->
        startOnboardedEngine(app)
        val device = pairAndClaim(app, stub)
        val lock = stub.queue("""{"type":"lock_now"}""")
        sync()
        assertTrue(TimeEngine.state.value.locked)
        assertEquals(LockReason.FORCED, TimeEngine.state.value.reason)
        sync()
        stub.command(lock).let { assertEquals("ok", it.getString("status")); assertEquals(1, it.getInt("acks")) }
        // A redelivered command (its ack lost) is acknowledged as a duplicate instead of running again.
        assertTrue(runBlocking { RemoteSync.executeCommand(app, lock, "lock_now", JSONObject()) }.second.getBoolean("duplicate"))
        // The pairing event queued by pair() went up with the first sync.
        assertTrue(stub.list("/admin/events").any { it.getString("device_id") == device && it.getJSONObject("event").getString("type") == "pair" })

        // Refused: add_time without minutes, add_time beyond the day's rewards, an unknown command.
        val noMinutes = stub.queue("""{"type":"add_time"}""")
        val adds = (1..4).map { stub.queue("""{"type":"add_time","payload":{"minutes":5}}""") }
        val unknown = stub.queue("""{"type":"self_destruct"}""")
        sync()
        stub.command(noMinutes).let {
            assertEquals("failed", it.getString("status"))
            assertEquals(I18n.t("分钟数无效"), it.getJSONObject("result").getString("error"))
        }
        assertEquals(listOf("ok", "ok", "ok", "failed"), adds.map { stub.command(it).getString("status") })
        assertEquals(I18n.t("今天加时次数已用完"), stub.command(adds.last()).getJSONObject("result").getString("error"))
        assertEquals("rejected", stub.command(unknown).getString("status"))
    }
}
