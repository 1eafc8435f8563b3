/*
 * Exercises the message page from Home against a local server run by StubProcess, with
 * MediaRecorder shadowed by SpeakingMediaRecorder. The order matters. A blank send shows its
 * error, and a send before pairing shows the unpaired error. RemoteSync then pairs the device, and
 * the test claims the code through the server's admin endpoint. After that, both a text message
 * and a four-second voice note must appear in the server's message list.
 */
package com.welrovel.app.ui.screens

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import com.welrovel.app.Screen
import com.welrovel.app.StubProcess
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * A text message and a voice note from Home reach the server stand-in; a blank message and an
 * unpaired device show their errors.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakingMediaRecorder::class])
class LeaveMessageTest : PageTestBase() {
    @Test
    fun messageReachesTheParentOncePaired() {
        val text = "Can I play ten more minutes?"
        // use closes the server process when the test ends, even if an assertion fails.
        StubProcess().use { stub ->
            onboard()
            launch().use {
                click(I18n.t("留言"))
                assertEquals(Screen.LeaveMessage, screen())
                // Nothing has been typed yet, so the send is rejected with the empty-message
                // error.
                click(I18n.t("发送给家长"))
                node(I18n.t("请输入留言内容")).assertExists()

                compose.onNode(hasSetTextAction()).performTextInput(text)
                click(I18n.t("发送给家长"))
                // The unpaired error comes back from an asynchronous send, so the test polls for
                // it.
                waitFor(I18n.t("还没有绑定家长端"))

                // RemoteSync gets a pairing code from the server; posting it to the claim endpoint
                // binds the device on the server side.
                val code = runBlocking { RemoteSync.pair(app).getOrThrow().code }
                stub.post("/admin/claim", """{"pair_code":"$code"}""")
                click(I18n.t("发送给家长"))
                // A successful send returns the app to Home, which marks the end of the
                // asynchronous send.
                compose.waitUntil(10_000) { viewModel().screen.value == Screen.Home }
                assertEquals(I18n.t("留言已发送给家长"), ShadowToast.getTextOfLatestToast())
                assertTrue(stub.get("/admin/messages").contains(text))

                // A voice note: recorded for four seconds, sent with its duration.
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                // Recording needs RECORD_AUDIO, granted on the line above before the page is
                // reopened.
                click(I18n.t("留言"))
                click(I18n.t("按下录音给家长"))
                // Advancing the shadow clock by four seconds gives the recording its duration
                // without a real wait.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
                click(I18n.t("发送语音"))
                compose.waitUntil(10_000) { viewModel().screen.value == Screen.Home }
                assertEquals(I18n.t("语音已发送给家长"), ShadowToast.getTextOfLatestToast())
                // The stored message records its kind as voice, which tells it apart from the text
                // message sent earlier.
                assertTrue(stub.get("/admin/messages").contains("\"kind\":\"voice\""))
            }
        }
    }
}
