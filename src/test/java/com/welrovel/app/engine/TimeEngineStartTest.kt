/*
 * Seeds the usage SharedPreferences with yesterday's date and totals, stores one-minute rules and
 * finished onboarding through SettingsRepository, then calls the real TimeEngine.start. Start must
 * move yesterday's total and per-app usage into a single history entry, zero today's usage and
 * drop yesterday's ad hoc timer and session bonus. Once the asynchronously loaded settings arrive,
 * a tick, 61 seconds on the system clock and another tick must lock on the limit and write the new
 * total back to the same preferences.
 */
package com.welrovel.app.engine

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.data.SettingsRepository
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** TimeEngine.start archives yesterday, reads the stored rules, locks once today's minute is used and keeps the count. */
@RunWith(RobolectricTestRunner::class)
class TimeEngineStartTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun startRollsTheDayOverAndLocksAtTheLimit() {
        val yesterday = LocalDate.now().minusDays(1).toString()
        val prefs = app.getSharedPreferences("time_promise_usage", Context.MODE_PRIVATE)
        // commit rather than apply writes synchronously, so the values are stored before start
        // reads them.
        prefs.edit()
            .putString("date", yesterday).putInt("used_seconds", 500).putString("app_usage", "$GAME=500")
            .putInt("lock_count", 2).putInt("session_bonus_seconds", 2700)
            .putLong("adhoc_until", 1L).putInt("adhoc_minutes", 5).commit()
        runBlocking {
            SettingsRepository(app).setRuleConfig(RuleConfig(weekdayLimitMinutes = 1, weekendLimitMinutes = 1, bedtimeEnabled = false))
            SettingsRepository(app).setOnboardingDone(true)
        }
        // A package other than the app is in front, so the ticks below count as use.
        ForegroundAppTracker.currentPackage = GAME

        TimeEngine.start(app)
        val day = TimeEngine.state.value.history.single()
        assertEquals(yesterday to 500, day.date to day.totalSeconds)
        assertEquals(mapOf(GAME to 500), day.appUsage)
        assertEquals(0, TimeEngine.state.value.totalUsedSeconds)
        assertFalse(TimeEngine.state.value.adhocActive) // yesterday's timer and session bonus end with it
        // 20 comes from a default, since the RuleConfig stored here sets only the daily limits and
        // bedtime.
        assertEquals(20, TimeEngine.state.value.minutesPerSession)

        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for the asynchronous settings load, so the one-minute limit is in
        // force before ticking.
        while (!TimeEngine.currentSettings.onboardingDone && System.currentTimeMillis() < deadline) Thread.sleep(20)
        TimeEngine.tick()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        TimeEngine.tick()
        val state = TimeEngine.state.value
        assertTrue(state.locked)
        assertEquals(LockReason.LIMIT, state.reason)
        assertEquals(1, state.lockCountToday)
        // Read straight from the preferences file, showing the engine persists the day's total as
        // it counts.
        assertEquals(61, prefs.getInt("used_seconds", 0)) // kept for the next start
    }

    private companion object {
        const val GAME = "com.example.game"
    }
}
