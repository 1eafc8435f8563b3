/*
 * Tests WelroVelAccessibilityService as a bound accessibility service under Robolectric. connect()
 * creates it and calls onServiceConnected, and lock() forces a TimeEngine lock, which makes the
 * service add a LockOverlayView window. The tests check foreground tracking, the overlay's buttons
 * and the MainActivity extras each one sends, and the audio focus held during the lock. They also
 * check the global actions taken for blocked screens and where parent messages are shown. idle()
 * must run after each engine change, since the service reacts to it through the main looper.
 */
package com.welrovel.app.service

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Application
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.MainActivity
import com.welrovel.app.data.AppSettings
import com.welrovel.app.engine.ForegroundAppTracker
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.overlay.LockOverlayView
import com.welrovel.app.ui.overlay.LockSurface
import java.time.Duration
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** The accessibility guard tracks the foreground app, covers a lock and backs out of blocked screens. */
@RunWith(RobolectricTestRunner::class)
class WelroVelAccessibilityServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read through the application's WindowManager, which the service's overlay windows are added
     * to.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
    private val audio get() = shadowOf(app.getSystemService(AudioManager::class.java))
    private var controller: ServiceController<WelroVelAccessibilityService>? = null

    /** Binds the service as the system does once the user enables it, some seconds after boot. */
    private fun connect(): WelroVelAccessibilityService {
        // Moves the shadow clock 10 s forward before the service is created.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        controller = Robolectric.buildService(WelroVelAccessibilityService::class.java).create()
        return controller!!.get().also {
            // create() runs only onCreate, so the protected onServiceConnected is called by
            // reflection, and idle() then lets any work it posted run.
            ReflectionHelpers.callInstanceMethod<Any>(it, "onServiceConnected")
            idle()
        }
    }

    @After fun disconnect() {
        controller?.destroy()
    }

    /**
     * Runs main-looper tasks due in the next 100 ms, which is how the tests let the service react
     * to engine changes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Locks the engine as a parent's lock command does, after onboarding. */
    private fun lock() {
        val deadline = System.currentTimeMillis() + 20_000
        // Waits for the stored settings to load so that the assignment below is not followed by
        // them. After 20 s it carries on anyway.
        while (!TimeEngine.settingsLoaded && System.currentTimeMillis() < deadline) Thread.sleep(20)
        synchronized(TimeEngine) { TimeEngine.settings = AppSettings(onboardingDone = true) }
        TimeEngine.forceLock()
        idle()
    }

    private fun windowEvent(pkg: String) =
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly, or
     * null.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** Clicks the overlay's button [key] and returns the lock-flow extras of the MainActivity it starts. */
    private fun LockOverlayView.clickOpens(key: String): Map<String, Boolean> {
        find(I18n.t(key))!!.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // Only extras the intent carries appear in the map, so the leave-message button yields a
        // single entry and not false values for the rest.
        return listOf(
            MainActivity.EXTRA_OPEN_PARENT_GATE, MainActivity.EXTRA_FROM_LOCK, MainActivity.EXTRA_UNLOCK_ONLY,
            MainActivity.EXTRA_CLEAR_TAMPER, MainActivity.EXTRA_LEAVE_MESSAGE,
        ).filter { intent.hasExtra(it) }.associateWith { intent.getBooleanExtra(it, false) }
    }

    @Test
    fun tracksTheForegroundAppAndCoversTheLockUntilUnlocked() {
        val service = connect()
        service.onAccessibilityEvent(windowEvent("com.other"))
        // A window-state event records its package as the current foreground app.
        assertEquals("com.other", ForegroundAppTracker.currentPackage)

        lock()
        val overlay = windows.views.single() as LockOverlayView
        assertSame(overlay, LockSurface.current)
        // On lock the service sends the user home and requests audio focus with AUDIOFOCUS_GAIN,
        // and that same request is checked as abandoned at the end.
        assertTrue(GLOBAL_ACTION_HOME in shadowOf(service).globalActionsPerformed)
        val focus = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.focusGain)

        val gate = MainActivity.EXTRA_OPEN_PARENT_GATE
        val fromLock = MainActivity.EXTRA_FROM_LOCK
        val unlockOnly = MainActivity.EXTRA_UNLOCK_ONLY
        val clearTamper = MainActivity.EXTRA_CLEAR_TAMPER
        assertEquals(
            mapOf(gate to true, fromLock to true, unlockOnly to false, clearTamper to false),
            overlay.clickOpens("家长验证"),
        )
        assertEquals(
            mapOf(gate to true, fromLock to true, unlockOnly to true, clearTamper to false),
            overlay.clickOpens("仅解锁本次（不计时）"),
        )
        assertEquals(mapOf(MainActivity.EXTRA_LEAVE_MESSAGE to true), overlay.clickOpens("给家长留言"))
        // Rebinding with a TAMPER reason shows the continue-with-today's-rules button, whose
        // intent also sets EXTRA_CLEAR_TAMPER.
        overlay.bind(TimeState(locked = true, reason = LockReason.TAMPER))
        assertEquals(
            mapOf(gate to true, fromLock to true, unlockOnly to false, clearTamper to true),
            overlay.clickOpens("按今天规则继续"),
        )

        // A session unlock removes the overlay, clears LockSurface and abandons the same focus
        // request object.
        TimeEngine.grantSessionUnlock()
        idle()
        assertTrue(windows.views.isEmpty())
        assertNull(LockSurface.current)
        assertSame(focus, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun whileLockedItBacksOutOfBlockedScreensAndShowsParentMessages() {
        val service = connect()
        lock()
        val overlay = windows.views.single() as LockOverlayView
        WelroVelAccessibilityService.showRemoteMessage(app, "Bedtime soon")
        idle()
        // With the lock overlay up, the parent's message is shown inside it.
        assertNotNull(overlay.find("Bedtime soon"))

        /** The global actions the service performs when [pkg] comes to the front. */
        fun actionsOn(pkg: String): List<Int> {
            // Moves the shadow clock 3 s forward before each event, and only the actions added by
            // this event are returned.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
            val before = shadowOf(service).globalActionsPerformed.size
            service.onAccessibilityEvent(windowEvent(pkg))
            return shadowOf(service).globalActionsPerformed.drop(before)
        }
        // Another app is answered with HOME, Settings with BACK, and System UI with closing the
        // notification shade.
        assertEquals(listOf(GLOBAL_ACTION_HOME), actionsOn("com.other.game"))
        assertEquals(listOf(GLOBAL_ACTION_BACK), actionsOn("com.android.settings"))
        assertEquals(listOf(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE), actionsOn("com.android.systemui"))
        // The package installer also gets HOME, along with a toast saying apps can't be installed
        // or removed during a lock.
        assertTrue(GLOBAL_ACTION_HOME in actionsOn("com.android.packageinstaller"))
        assertEquals(I18n.t("锁定期间不能安装或卸载应用"), ShadowToast.getTextOfLatestToast())

        // Without a lock page the message gets a window of its own.
        TimeEngine.grantSessionUnlock()
        idle()
        WelroVelAccessibilityService.showRemoteMessage(app, "Well done")
        idle()
        // After the unlock, the message is the only window on screen.
        assertNotNull(windows.views.single().find("Well done"))
    }
}
