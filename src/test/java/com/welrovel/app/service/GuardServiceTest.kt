/*
 * Tests GuardService under Robolectric, with TimeEngine started and given fixed settings through
 * engineWith. It covers the foreground notification and its channels, level-based reminders
 * through maybePostReminder, and the warning and fallback lock overlay when the accessibility
 * service is not enabled. Notification ids read back are 1001 for the foreground notification,
 * 1002 for the warning, and 2001 and 2003 for reminders. Most checks call the service's methods
 * directly with hand-built TimeState values instead of waiting for the engine to produce them.
 */
package com.welrovel.app.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.overlay.LockOverlayView
import com.welrovel.app.ui.overlay.LockSurface
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

/** The guard service's ongoing notification, reminders, accessibility warning and fallback overlay. */
@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use takes the shadow of the notification manager as it is at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Starts the engine and, once the stored settings have loaded, gives it [settings]. */
    private fun engineWith(settings: AppSettings) {
        TimeEngine.start(app)
        val deadline = System.currentTimeMillis() + 20_000
        // Waits until settingsLoaded so the assignment below comes after the stored settings are
        // read. After 20 s it carries on without failing.
        while (!TimeEngine.settingsLoaded && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Settings and the recompute that follows are done while holding TimeEngine's monitor, as
        // one step for any other code synchronized on it.
        synchronized(TimeEngine) {
            TimeEngine.settings = settings
            TimeEngine.recompute()
        }
    }

    /**
     * Both helpers read the notification's extras and return null when a field is absent.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun startsInTheForegroundShowingTheTimeLeft() {
        engineWith(AppSettings(weekdayLimitMinutes = 90, weekendLimitMinutes = 90))
        // startCommand(0, 1) runs onStartCommand after create(), and that is where the foreground
        // notification is checked.
        val service = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1).get()
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("guard_v2", notification.channelId)
        // A 90-minute limit shows as 1 hour 30 minutes inside the time-left text.
        assertEquals(I18n.t("今天还可以玩 {0}", I18n.t("{0} 小时 {1} 分", 1, 30)), notification.text())
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("reminder"))
    }

    @Test
    fun remindsOncePerLevelWithTheVoiceClipAndAgainAfterALock() {
        engineWith(AppSettings())
        val clip = VoiceRepository(app).fileFor(VoiceSlot.ADVANCE)
        clip.parentFile?.mkdirs()
        clip.writeBytes(ByteArray(16))
        // Registers the clip's path with ShadowMediaPlayer, with a 1000 ms duration, so the voice
        // player can prepare and play it in the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        val service = Robolectric.buildService(GuardService::class.java).create().get()

        // 170 s left falls in the 3-minute level. It posts id 2003 with 3 in the title and starts
        // the ADVANCE voice clip.
        service.maybePostReminder(TimeState(remainingSeconds = 170))
        assertEquals(I18n.t("还剩 {0} 分钟", 3), notifications.getNotification(2003)?.title())
        assertEquals(VoiceSlot.ADVANCE.key, VoicePlayer.playingKey.value)
        // Cancelling the notification makes any second post at the same level visible as a
        // non-null notification.
        app.getSystemService(NotificationManager::class.java).cancel(2003)
        // The same level does not post again; the 1-minute level does.
        service.maybePostReminder(TimeState(remainingSeconds = 170))
        assertNull(notifications.getNotification(2003))
        // 50 s left is the 1-minute level, posted as id 2001.
        service.maybePostReminder(TimeState(remainingSeconds = 50))
        assertEquals(I18n.t("还剩 {0} 分钟", 1), notifications.getNotification(2001)?.title())
        // A lock resets the levels, so time added afterwards is reminded of again.
        service.maybePostReminder(TimeState(locked = true, reason = LockReason.LIMIT, remainingSeconds = 0))
        service.maybePostReminder(TimeState(remainingSeconds = 170))
        assertNotNull(notifications.getNotification(2003))
    }

    @Test
    fun withoutAccessibilityItWarnsAndCoversTheLockItself() {
        engineWith(AppSettings(onboardingDone = true))
        // Lets the service add an overlay window, which the fallback cover needs.
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(GuardService::class.java).create().get()
        // No accessibility service is enabled in Settings, so create() alone posts warning 1002.
        assertEquals(I18n.t("管控已失效"), notifications.getNotification(1002)?.title())
        // The shadow window manager records the views the service adds and removes.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        service.syncFallbackOverlay(TimeState(locked = true, reason = LockReason.FORCED))
        val overlay = windows.views.single() as LockOverlayView
        assertSame(overlay, LockSurface.current)

        // A call in a messaging app holds the cover back for as long as it lasts.
        app.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_IN_COMMUNICATION
        // A resume event from a messaging app 9 s ago, together with the in-communication audio
        // mode, is what the service treats as a call in progress.
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.whatsapp", System.currentTimeMillis() - 9_000, UsageEvents.Event.ACTIVITY_RESUMED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        service.syncFallbackOverlay(TimeState(locked = true, reason = LockReason.FORCED))
        // While the call lasts, the fallback cover is taken down.
        assertTrue(windows.views.isEmpty())
        Thread.sleep(1_500) // the call began 10.5 s ago on the wall clock, with no screen change since
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        service.syncFallbackOverlay(TimeState(locked = true, reason = LockReason.FORCED))
        assertTrue(windows.views.isEmpty())
        // Going back to normal audio mode ends the call, so the next sync puts a cover back and
        // registers it as LockSurface.current.
        app.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_NORMAL
        service.syncFallbackOverlay(TimeState(locked = true, reason = LockReason.FORCED))
        assertSame(windows.views.single(), LockSurface.current)

        // Accessibility back on: the next check withdraws the warning and the fallback comes down.
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${WelroVelAccessibilityService::class.java.name}",
        )
        // Running the main looper for 30 s lets the service's pending check run and see the
        // enabled accessibility service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertNull(notifications.getNotification(1002))
        service.syncFallbackOverlay(TimeState(locked = true, reason = LockReason.FORCED))
        // With accessibility enabled, a locked state no longer gets a fallback cover, and
        // LockSurface is cleared.
        assertTrue(windows.views.isEmpty())
        assertNull(LockSurface.current)
    }
}
