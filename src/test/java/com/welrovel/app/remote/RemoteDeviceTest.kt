/*
 * Runs RemoteSync against a StubProcess fake server and checks the results through the stub's
 * admin endpoints. Most tests first pair and claim a device with pairAndClaim, then call
 * RemoteSync directly. They cover message upload, unbinding both at once and deferred, a device
 * the server has dropped, and a stored token that is encoded at rest or damaged. Each test runs
 * inside its own StubProcess().use block, which closes the stub when the test returns.
 */
package com.welrovel.app.remote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.StubProcess
import com.welrovel.app.i18n.I18n
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Server side of messages; unbind and revocation, a lost device, the stored credential. */
@RunWith(RobolectricTestRunner::class)
class RemoteDeviceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Lists the ids of the devices the server still knows, so a test can check that unbinding
     * removed a device on the server side too.
     */
    private fun StubProcess.deviceIds() = list("/admin/devices").map { it.getString("device_id") }

    @Test
    fun textAndVoiceMessagesReachTheParent() = StubProcess().use { stub ->
        assertEquals(I18n.t("还没有绑定家长端"), runBlocking { RemoteSync.sendMessage(app, "hi") }.exceptionOrNull()?.message)
        val device = pairAndClaim(app, stub)
        // The 300-byte size is what the server's "bytes" field is later checked against.
        val voice = File(app.cacheDir, "note.m4a").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        runBlocking {
            // The text is sent with spaces around it, and the server's record below holds it
            // trimmed.
            RemoteSync.sendMessage(app, "  can I play?  ").getOrThrow()
            RemoteSync.sendVoiceMessage(app, voice, 2_500L, "audio/mp4").getOrThrow()
        }
        // Destructuring takes this device's first two messages in the order the stub lists them,
        // which are the text and then the voice note.
        val (text, audio) = stub.list("/admin/messages").filter { it.getString("device_id") == device }
        assertEquals("can I play?", text.getString("text"))
        assertEquals(
            listOf("voice", "audio/mp4", 2_500, 300),
            listOf(audio.getString("kind"), audio.getString("mime"), audio.getInt("duration_ms"), audio.getInt("bytes")),
        )
        // Once the upload succeeds, the local recording is deleted.
        assertFalse(voice.exists())
    }

    @Test
    fun unbindAndAPendingRevocationForgetTheDeviceOnBothSides() = StubProcess().use { stub ->
        val first = pairAndClaim(app, stub)
        assertTrue(runBlocking { RemoteSync.unbindRemote(app) }.isSuccess)
        assertFalse(RemoteSync.status(app).paired)
        // The server's device list no longer holds the first device, so the unbind reached both
        // sides.
        assertFalse(first in stub.deviceIds())
        // Unmanaged while paired: the server unbind waits for the next pairing, which does it first.
        val second = pairAndClaim(app, stub)
        // deferRevocation only marks a revocation as pending, and the pair() call below carries it
        // out first. That removes the second device from the server, clears the pending flag and
        // leaves a new pairing in place.
        RemoteSync.deferRevocation(app)
        runBlocking { RemoteSync.pair(app) }.getOrThrow()
        assertFalse(second in stub.deviceIds())
        assertTrue(RemoteSync.status(app).paired && !RemoteSync.revocationPending(app))
    }

    @Test
    fun aDeviceTheServerForgotAsksToSignInAgainAndPairsAfresh() = StubProcess().use { stub ->
        val old = pairAndClaim(app, stub)
        // Unbinding with the device's own token makes the server forget the device while the app
        // still keeps that token.
        RemoteSync.postJson("${RemoteSync.baseUrl()}/v1/device/unbind", RemoteSync.deviceToken(app), JSONObject())
        val error = runCatching { runBlocking { RemoteSync.syncOnce(app) } }.exceptionOrNull()!!
        assertEquals(I18n.t("登录状态已失效，请重新登录"), RemoteSync.userMessage(error))
        // refreshPairCode gets a new code, which status() then reports. Claiming that code gives a
        // device id different from the old one, so a fresh device was registered.
        val code = runBlocking { RemoteSync.refreshPairCode(app) }.getOrThrow().code
        assertEquals(code, RemoteSync.status(app).pairCode)
        val fresh = JSONObject(stub.post("/admin/claim", """{"pair_code":"$code"}""")).getString("device_id")
        assertNotEquals(old, fresh)
    }

    @Test
    fun theTokenIsStoredEncryptedAndADamagedOneAsksToRebind() = StubProcess().use { stub ->
        pairAndClaim(app, stub)
        val prefs = RemoteSync.prefs(app)
        // The raw preference differs from what deviceToken returns, so the token is stored in an
        // encoded form and decoded on read.
        assertNotEquals(RemoteSync.deviceToken(app), prefs.getString("device_token", null))
        runBlocking { RemoteSync.syncOnce(app) }
        assertTrue(RemoteSync.status(app).claimed)
        // Overwrites the stored token with a value that does not decode. commit() writes it
        // synchronously, so the next sync reads it.
        prefs.edit().putString("device_token", "AAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit()
        val error = runCatching { runBlocking { RemoteSync.syncOnce(app) } }.exceptionOrNull()!!
        assertEquals(I18n.t("设备凭据损坏，请重新绑定"), RemoteSync.userMessage(error))
    }
}
