/*
 * Tests TimeEngine's lock decisions by setting the singleton's fields directly and calling tick
 * and recompute, without starting it. reset returns the shared state to a known baseline before
 * each scenario: automatic time on, no management or family data, no tamper flag, the given
 * settings marked loaded, the app itself in the background and a game in the foreground. play
 * counts use by ticking before and after advancing Robolectric's system clock, and at builds
 * today's timestamp for a chosen hour to pass to recompute(now). Assertions read TimeEngine.state
 * after each step.
 */
package com.welrovel.app.engine

import android.app.Application
import android.app.KeyguardManager
import android.os.PowerManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.LimitMode
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * The engine's lock rules, driven tick by tick: the wall clock is real, so time of day goes through
 * recompute(now) and weekday and weekend values are kept equal.
 */
@RunWith(RobolectricTestRunner::class)
class TimeEngineRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One minute allowed on both weekdays and weekends with bedtime off, so 61 seconds of play
     * crosses the limit whichever day the test runs.
     */
    private val oneMinute = AppSettings(onboardingDone = true, bedtimeEnabled = false, weekdayLimitMinutes = 1, weekendLimitMinutes = 1)
    private val state get() = TimeEngine.state.value

    private fun reset(settings: AppSettings) {
        // Automatic time is switched on so the clock-change check does not lock during unrelated
        // scenarios.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        TimeEngine.context = app
        TimeEngine.clearManagementState()
        TimeEngine.applyFamily(JSONObject())
        TimeEngine.clearTamperAndReapply()
        TimeEngine.settings = settings
        TimeEngine.settingsLoaded = true
        TimeEngine.appForeground = false
        // A package other than the app is in front, so ticks count as use of another app.
        ForegroundAppTracker.currentPackage = GAME
        TimeEngine.recompute()
    }

    /** The device in use for [seconds]: one tick, the clocks moved on, another tick. */
    private fun play(seconds: Long) {
        // The first tick marks the start and the second adds the time since, so play(61) adds 61
        // seconds when nothing blocks counting.
        TimeEngine.tick()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        TimeEngine.tick()
    }

    /**
     * Keeps today's date in the default time zone; seconds and milliseconds keep their current
     * values.
     */
    private fun at(hour: Int, minute: Int = 0) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
    }.timeInMillis

    @Test
    fun dailyLimitCountsOnlyOtherAppsOnAnUnlockedScreen() {
        reset(oneMinute)
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // Each of these three plays runs under one condition that must not count (screen off,
        // keyguard shown, the app itself in front), and each condition is undone right after its
        // play.
        power.setIsInteractive(false); play(61); power.setIsInteractive(true)
        keyguard.setKeyguardLocked(true); play(61); keyguard.setKeyguardLocked(false)
        TimeEngine.appForeground = true; play(61); TimeEngine.appForeground = false
        assertEquals(0, state.totalUsedSeconds)
        assertFalse(state.locked)
        // Only this play meets every counting condition, so the total is exactly 61 seconds, over
        // the 60-second limit, and one lock is counted.
        play(61)
        assertEquals(61, state.totalUsedSeconds)
        assertEquals(LockReason.LIMIT, state.reason)
        assertTrue(state.locked)
        assertEquals(1, state.lockCountToday)
    }

    @Test
    fun addTimeExtendsTheLimitThreeTimesADay() {
        reset(oneMinute)
        // Three adds with command ids succeed and the fourth fails; at one minute each the limit
        // becomes 60 + 3 × 60 = 240 seconds, and unlockThisSession is refused as well once the
        // three are spent.
        repeat(3) { assertTrue(TimeEngine.addTime(1, "cmd-$it")) }
        assertFalse(TimeEngine.addTime(1))
        assertFalse(TimeEngine.unlockThisSession())
        assertEquals(4 * 60, state.limitSeconds)
        // Applied command ids are remembered, so cmd-2 reports applied while cmd-3, never sent,
        // does not.
        assertTrue(TimeEngine.wasCommandApplied("cmd-2"))
        assertFalse(TimeEngine.wasCommandApplied("cmd-3"))
        // In sessions mode each add starts a timer and spends one of the same three.
        reset(oneMinute.copy(limitMode = LimitMode.SESSIONS))
        repeat(3) { assertTrue(TimeEngine.addTime(1)) }
        assertFalse(TimeEngine.addTime(1))
    }

    @Test
    fun sessionsEndInABreakExceptAfterTheLast() {
        val sessions = oneMinute.copy(
            limitMode = LimitMode.SESSIONS, sessionsPerDay = 2, minutesPerSession = 1, breakMinutes = 10,
            weekendSessionsPerDay = 2, weekendMinutesPerSession = 1,
        )
        reset(sessions)
        // The first of two sessions ends at 61 seconds and starts the 10-minute break, so about
        // 600 seconds remain; the range allows a few seconds to pass between the tick and the
        // check.
        play(61)
        assertEquals(LockReason.BREAK, state.reason)
        assertTrue(state.locked)
        assertTrue(state.breakRemainingSeconds in 590..600)
        // Recomputing 11 minutes ahead passes the 10-minute break, so the lock lifts.
        TimeEngine.recompute(System.currentTimeMillis() + 11 * 60_000L)
        assertFalse(state.locked)

        // A break of 0 minutes ends at the next tick; the second session is the last and gets none.
        reset(sessions.copy(breakMinutes = 0))
        play(61)
        assertEquals(1, state.sessionsUsed)
        assertFalse(state.locked)
        // The 10-minute break is restored before the second session, so a zero break afterwards
        // shows the last session ends in SESSIONS_DONE rather than in a new break.
        TimeEngine.settings = sessions
        TimeEngine.tick()
        play(61)
        assertEquals(2, state.sessionsUsed)
        assertEquals(LockReason.SESSIONS_DONE, state.reason)
        assertEquals(0, state.breakRemainingSeconds)
    }

    @Test
    fun bedtimeSpansMidnightAndPlayStartLocksTheMorning() {
        reset(oneMinute.copy(weekdayLimitMinutes = 120, weekendLimitMinutes = 120, bedtimeEnabled = true))
        // With bedtime on and the default times, both 23:00 and 06:00 fall in the window, showing
        // it wraps past midnight, while noon does not.
        TimeEngine.recompute(at(23))
        assertEquals(LockReason.BEDTIME, state.reason)
        TimeEngine.recompute(at(6))
        assertEquals(LockReason.BEDTIME, state.reason)
        TimeEngine.recompute(at(12))
        assertNull(state.reason)
        // A play start of 14 × 60 = 840 minutes after midnight is 14:00, so noon locks as
        // BEFORE_START and 14:30 is free.
        TimeEngine.settings = TimeEngine.settings.copy(playStartEnabled = true, playStartMinutes = 14 * 60, weekendPlayStartMinutes = 14 * 60)
        TimeEngine.recompute(at(12))
        assertEquals(LockReason.BEFORE_START, state.reason)
        TimeEngine.recompute(at(14, 30))
        assertNull(state.reason)
    }

    @Test
    fun forcedLockOutranksTheLimitAndUnlocksOnlyLiftIt() {
        reset(oneMinute)
        play(61)
        // The limit is already reached, yet the reported reason becomes FORCED.
        TimeEngine.forceLock()
        assertEquals(LockReason.FORCED, state.reason)
        TimeEngine.grantSessionUnlock()
        assertFalse(state.locked)
        // With the screen off a tick brings the lock back, so the session unlock holds only while
        // the screen stays on.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        TimeEngine.tick()
        assertTrue(state.locked)
        // The reason falls back to LIMIT, so the forced lock is gone, yet locked is false because
        // the day is exempt.
        TimeEngine.exemptToday()
        assertEquals(LockReason.LIMIT, state.reason)
        assertFalse(state.locked)
    }

    @Test
    fun appLimitLocksOnlyThatApp() {
        // The device limit is 120 minutes, so only GAME's one-minute app limit can lock after 61
        // seconds.
        reset(oneMinute.copy(weekdayLimitMinutes = 120, weekendLimitMinutes = 120, appLimits = mapOf(GAME to 1)))
        play(61)
        assertEquals(LockReason.APP_LIMIT, state.reason)
        assertEquals(GAME, state.limitedAppPackage)
        // Another package in front lifts the lock on the next tick.
        ForegroundAppTracker.currentPackage = "com.example.reader"
        TimeEngine.tick()
        assertFalse(state.locked)
    }

    @Test
    fun adhocTimerOverridesTheLimitUntilItEnds() {
        reset(oneMinute)
        play(61)
        // The timer unlocks despite the spent limit; recomputing 61 seconds ahead ends it with
        // TIMER_ENDED, and clearAdhoc brings the underlying LIMIT back.
        TimeEngine.startAdhoc(1)
        assertTrue(state.adhocActive)
        assertFalse(state.locked)
        TimeEngine.recompute(System.currentTimeMillis() + 61_000L)
        assertEquals(LockReason.TIMER_ENDED, state.reason)
        assertTrue(state.locked)
        TimeEngine.clearAdhoc()
        assertEquals(LockReason.LIMIT, state.reason)

        // A timer that ran out does not lock the next day: moving from UTC-12 to UTC+14 is a new date.
        val zone = TimeZone.getDefault()
        try {
            // Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14 because these zone ids invert the
            // sign; the 26-hour gap puts the same instant on a later local date at any time of
            // day.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
            reset(oneMinute)
            TimeEngine.startAdhoc(1)
            TimeEngine.debugExpireAdhoc()
            assertEquals(LockReason.TIMER_ENDED, state.reason)
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"))
            TimeEngine.tick()
            assertFalse(state.locked)
            assertFalse(state.adhocActive)
        } finally {
            // The default zone is process-wide, so it is restored in finally to keep later tests
            // in their usual zone.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun clockChangeWithoutAutomaticTimeLocks() {
        reset(oneMinute.copy(weekdayLimitMinutes = 120, weekendLimitMinutes = 120))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4)) // past the grace after boot
        TimeEngine.tick()
        // With automatic time on, ten minutes between ticks do not set the tamper flag.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        TimeEngine.tick()
        assertFalse(state.tamper)

        // With automatic time off the same ten-minute step locks as TAMPER, which outranks the
        // forced lock set just before; clearing tamper reveals FORCED underneath.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        TimeEngine.forceLock()
        TimeEngine.tick()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        TimeEngine.tick()
        assertEquals(LockReason.TAMPER, state.reason)
        TimeEngine.clearTamperAndReapply()
        assertEquals(LockReason.FORCED, state.reason)
    }

    @Test
    fun familyBudgetsReplaceOrShareTheLimit() {
        reset(oneMinute.copy(weekdayLimitMinutes = 120, weekendLimitMinutes = 120))
        // per_device mode replaces the device's own 120 minutes with the allocation's 1 minute, so
        // the limit is 60 seconds.
        TimeEngine.applyFamily(JSONObject("""{"mode":"per_device","allocation":{"minutes":1,"weekendMinutes":1}}"""))
        assertEquals(60, state.limitSeconds)
        // shared_total starts with 60 of 120 family seconds used; 61 more seconds make 121, over
        // the shared limit, so the device locks on LIMIT.
        TimeEngine.applyFamily(JSONObject("""{"mode":"shared_total","limit_seconds":120,"used_seconds":60}"""))
        assertFalse(state.locked)
        play(61)
        assertEquals(121, state.familyUsedSeconds)
        assertEquals(LockReason.LIMIT, state.reason)
    }

    private companion object {
        const val GAME = "com.example.game"
    }
}
