/*
 * Covers the voice slot screens and the cue player with Robolectric fakes. registerClip tells the
 * fake MediaPlayer that a slot file is a 4-second clip, SpeakingMediaRecorder makes recordings
 * leave bytes in their output file, and ShadowSystemClock sets how long a recording lasts.
 * VoiceTest records, saves, plays and deletes one slot through the UI. VoiceSlotsTest saves a clip
 * directly, then toggles the silent-mode switch and deletes all clips. VoiceCueTest calls
 * VoicePlayer without any activity. The shared helpers launch MainActivity on the voice slots page
 * and poll the UI while it settles.
 */
package com.welrovel.app.ui.screens

import android.Manifest
import android.app.Application
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.AppViewModel
import com.welrovel.app.MainActivity
import com.welrovel.app.Screen
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.engine.LockReason
import com.welrovel.app.i18n.I18n
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

/**
 * A getter, so each use fetches the application of the test that is running.
 */
private val app get() = ApplicationProvider.getApplicationContext<Application>()

/** Robolectric's MediaPlayer plays a path only once it knows the media: a 4 s clip. */
private fun registerClip(slot: VoiceSlot) = ShadowMediaPlayer.addMediaInfo(
    DataSource.toDataSource(VoiceRepository(app).fileFor(slot).absolutePath), ShadowMediaPlayer.MediaInfo(4000, 0),
)

/** MainActivity with onboarding done, moved by its view model to the voice slots page. */
private fun openVoiceSlots(): ActivityScenario<MainActivity> {
    runBlocking { SettingsRepository(app).setOnboardingDone(true) }
    val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    // Navigation goes through the activity's view model; the caller owns the scenario and must
    // close it.
    scenario.onActivity { ViewModelProvider(it)[AppViewModel::class.java].navigate(Screen.VoiceSlots) }
    return scenario
}

/** Saving and deleting go through DataStore's own thread: waits, letting the UI settle, until [done]. */
private fun ComposeTestRule.await(done: () -> Boolean) = waitUntil(5000) { waitForIdle(); done() }

/**
 * Unlike an assertion, this only reports whether any node shows the text, so it fits inside await.
 */
private fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Robolectric's MediaRecorder writes no file; this one leaves some bytes in it, as a real recording does. */
@Implements(MediaRecorder::class)
class SpeakingMediaRecorder : ShadowMediaRecorder() {
    @Implementation override fun start() {
        super.start()
        // Written on start, so the output file already holds 256 bytes when recording stops.
        File(outputPath).writeBytes(ByteArray(256) { 1 })
    }
}

/** Record a clip for a slot, save it, find it listed and played, delete it; a too short one is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakingMediaRecorder::class])
class VoiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The virtual time moved between start and stop is the recording's length: 2 seconds falls
     * under the 3-second minimum, and 4 seconds is saved and shown as 0:04.
     */
    private fun record(seconds: Long, start: () -> Unit) {
        start()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        compose.onNodeWithContentDescription(I18n.t("结束录音")).performClick()
    }

    @Test
    fun recordTooShortIsRefusedThenSaveListPlayAndDelete() {
        // Granted up front so that recording starts without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registered before playback so that the fake player can play the saved file.
        registerClip(VoiceSlot.TIME_UP)
        openVoiceSlots().use {
            // No slot has a clip yet.
            compose.onNodeWithText("0/4").assertExists()
            compose.onNodeWithText(slotUi.getValue(VoiceSlot.TIME_UP).title).performClick()

            record(2) { compose.onNodeWithContentDescription(I18n.t("开始录音")).performClick() }
            compose.onNodeWithText(I18n.t("太短啦，至少要说 3 秒。")).assertExists()
            compose.onNodeWithText(I18n.t("保存这段录音")).assertIsNotEnabled()

            record(4) { compose.onNodeWithText(I18n.t("重录")).performScrollTo().performClick() }
            compose.onNodeWithText(I18n.t("录好了，试听一下")).assertExists()
            compose.onNodeWithText(I18n.t("保存这段录音")).performScrollTo().assertIsEnabled().performClick()
            // Polled because the save completes off the main thread.
            compose.await { compose.shows("1/4") }
            assertEquals(I18n.t("已保存，到点会自动播放"), ShadowToast.getTextOfLatestToast())
            compose.onNodeWithText(I18n.t("已录制 {0}", "0:04")).assertExists()
            compose.onNodeWithContentDescription(I18n.t("试听")).performClick()
            // The player's key names the slot being played.
            assertEquals("time_up", VoicePlayer.playingKey.value)

            compose.onNodeWithText(slotUi.getValue(VoiceSlot.TIME_UP).title).performClick()
            compose.onNodeWithText(I18n.t("删除这段录音")).performScrollTo().performClick()
            compose.await { ShadowToast.getTextOfLatestToast() == I18n.t("已删除，改用默认提示音") }
            // Deleting the clip also ended its playback.
            assertNull(VoicePlayer.playingKey.value)
            assertFalse(VoiceRepository(app).hasClip(VoiceSlot.TIME_UP))
            compose.await { compose.shows(I18n.t("还没有录音，录一段吧")) }
        }
    }
}

/** The play-when-silent switch is stored; delete all empties every slot. */
@RunWith(RobolectricTestRunner::class)
class VoiceSlotsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun playWhenSilentIsStoredAndDeleteAllEmptiesTheSlots() {
        // A 256-byte draft is saved straight through the repository with a 5000 ms length, so the
        // page opens with one slot filled.
        val draft = File(app.cacheDir, "draft.m4a").apply { writeBytes(ByteArray(256) { 1 }) }
        runBlocking { assertTrue(VoiceRepository(app).save(VoiceSlot.BEDTIME, draft, 5000)) }
        openVoiceSlots().use {
            compose.await { compose.shows("1/4") }
            compose.onNodeWithText(I18n.t("静音时也播放")).performScrollTo().performClick()
            // Waits until the switch's value is stored, not only drawn.
            compose.await { runBlocking { SettingsRepository(app).settings.first().voicePlayWhenSilent } }
            // onNode requires the switch to be the only toggleable node on the page.
            compose.onNode(isToggleable()).assertIsOn()

            compose.onNodeWithText(I18n.t("删除全部录音")).performScrollTo().performClick()
            // Confirms the delete-all dialog.
            compose.onNodeWithText(I18n.t("删除")).performClick()
            compose.await { compose.shows("0/4") }
            assertFalse(VoiceRepository(app).fileFor(VoiceSlot.BEDTIME).exists())
        }
    }
}

/** The lock cue plays the clip of the lock reason's slot, else a beep; the advance warning repeats its clip. */
@RunWith(RobolectricTestRunner::class)
class VoiceCueTest {
    @Test
    fun cuesPlayTheSlotClipOrBeep() {
        // Only BEDTIME and ADVANCE get files and media info; TIME_UP has no clip.
        for (slot in listOf(VoiceSlot.BEDTIME, VoiceSlot.ADVANCE)) {
            VoiceRepository(app).fileFor(slot).writeBytes(ByteArray(256) { 1 })
            registerClip(slot)
        }
        // Returns true when the bedtime slot's clip starts.
        assertTrue(VoicePlayer.playLockCue(app, LockReason.BEDTIME, useAlarmChannel = true))
        assertEquals("bedtime", VoicePlayer.playingKey.value)
        // Stopped so the next cue starts with nothing playing.
        VoicePlayer.stop()

        // No time-up clip: a limit lock beeps instead.
        VoicePlayer.playLockCue(app, LockReason.LIMIT, useAlarmChannel = false)
        assertNull(VoicePlayer.playingKey.value)
        // single() also proves that exactly one tone was played.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().single().type())

        // The advance warning plays its clip twice, then ends.
        assertTrue(VoicePlayer.playSlot(app, VoiceSlot.ADVANCE, repeat = 2))
        // 4100 ms is past one 4000 ms clip, so the second play is under way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100))
        assertEquals("advance", VoicePlayer.playingKey.value)
        // 4100 + 4800 = 8900 ms, beyond two clips (8000 ms), so playback has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800))
        assertNull(VoicePlayer.playingKey.value)
    }
}
