/*
 * Pairs and claims a device against StubProcess and syncs once, then calls the admin receiver's
 * onDisabled directly. It checks for a local notification with id 4102 and the admin-disabled
 * title. It then polls the stub's messages for up to 20 s until the parent message with the
 * expected text appears, since onDisabled does not wait for that send to finish.
 */
package com.welrovel.app.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.StubProcess
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Disabling the device admin alerts on the device and sends the claimed device's parent a message. */
@RunWith(RobolectricTestRunner::class)
class WelroVelDeviceAdminReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun disablingTheAdminAlertsHereAndMessagesTheParent() = StubProcess().use { stub ->
        TimeEngine.start(app)
        runBlocking {
            val code = RemoteSync.pair(app).getOrThrow().code
            stub.post("/admin/claim", """{"pair_code":"$code"}""")
            // One sync after the claim leaves the device in the claimed state before the admin is
            // disabled.
            RemoteSync.syncOnce(app)
        }
        WelroVelDeviceAdminReceiver().onDisabled(app, Intent())

        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4102)
        assertEquals(I18n.t("设备管理器已被停用"), alert?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        val text = I18n.t("设备管理器已被停用，防卸载保护已失效。请打开时间约定重新开启。")
        val deadline = System.currentTimeMillis() + 20_000
        // Scans every stored message on the server for one whose text equals the expected message.
        fun sent() = JSONArray(stub.get("/admin/messages")).let { m -> (0 until m.length()).any { m.getJSONObject(it).optString("text") == text } }
        // Polls every 100 ms until the message arrives or 20 s pass, and the assertion after the
        // loop fails on timeout.
        while (!sent() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(sent())
    }
}
