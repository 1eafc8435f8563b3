package com.welrovel.app.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.engine.TimeEngine
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// SCRATCH (REMOTE helper), deleted after one run.
@RunWith(RobolectricTestRunner::class)
class ScratchRemoteSyncCheckTest {
    private val base = "http://127.0.0.1:18799"
    private fun call(method: String, path: String, body: String? = null): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    @Test fun flow() {
        val p = ProcessBuilder("java", "stubs/StubServer.java", "18799").inheritIO().start()
        try {
            repeat(100) { if (runCatching { Socket("127.0.0.1", 18799).close() }.isSuccess) return@repeat; Thread.sleep(100) }
            Thread.sleep(300)
            System.setProperty("welrovel.server", base)
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            TimeEngine.start(ctx)
            runBlocking {
                val info = RemoteSync.pair(ctx).getOrThrow()
                println("pair: $info status=${RemoteSync.status(ctx)}")
                assertTrue(RemoteSync.status(ctx).paired); assertFalse(RemoteSync.status(ctx).claimed)
                val info2 = RemoteSync.refreshPairCode(ctx).getOrThrow()
                println(call("POST", "/admin/claim", JSONObject().put("pair_code", info2.code).toString()))
                RemoteSync.syncOnce(ctx)
                println("status=${RemoteSync.status(ctx)}")
                assertTrue(RemoteSync.status(ctx).claimed); assertEquals(1, RemoteSync.status(ctx).parentCount)
                call("POST", "/admin/command", """{"type":"lock_now"}""")
                call("POST", "/admin/command", """{"type":"add_time"}""")
                call("POST", "/admin/command", """{"type":"message","payload":{"text":"hello"}}""")
                call("POST", "/admin/rules", """{"rules":{"weekdayLimitMinutes":45},"app_limits":{"com.x":10}}""")
                RemoteSync.syncOnce(ctx)
                RemoteSync.syncOnce(ctx)
                println("forced=" + TimeEngine.state.value)
                println(call("GET", "/admin/commands"))
                println(call("GET", "/admin/events"))
                assertTrue(RemoteSync.sendMessage(ctx, "hi parent").isSuccess)
                val f = File(ctx.cacheDir, "v.m4a").apply { writeBytes(ByteArray(1000) { 1 }) }
                assertTrue(RemoteSync.sendVoiceMessage(ctx, f, 1500L, "audio/mp4").isSuccess)
                println(call("GET", "/admin/messages"))
                val media = RemoteSync.downloadVoice(ctx, "x", "/v1/device/media/msg-999")
                println("bad media -> $media")
                assertTrue(RemoteSync.unbindRemote(ctx).isSuccess)
                println("after unbind status=${RemoteSync.status(ctx)} devices=${call("GET", "/admin/devices")}")
                assertFalse(RemoteSync.status(ctx).paired)
                println(RemoteSync.userMessage(java.net.ConnectException("x")) + " / " + RemoteSync.userMessage(RemoteSync.HttpStatusException(401, "")))
            }
        } finally { p.destroy() }
    }
}
