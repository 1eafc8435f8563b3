/*
 * Walks PinGuard through repeated wrong PINs: recordFailure returns the cooldown it starts in
 * seconds, zero for the first two of every three, and cooldowns grow until a day passes without a
 * failure.
 */
package com.welrovel.app.util

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinGuardTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun everyThirdFailureCoolsDownLongerUntilADayPassesWithoutOne() {
        assertEquals(0, PinGuard.recordFailure(app))
        assertEquals(2, PinGuard.attemptsLeft(app))
        assertEquals(0, PinGuard.recordFailure(app))
        assertEquals(1, PinGuard.attemptsLeft(app))
        assertEquals(30, PinGuard.recordFailure(app))
        // A range, since a second may pass between recording and reading.
        assertTrue(PinGuard.lockedSeconds(app) in 29..30)
        // The cooldown refills the attempts to three.
        assertEquals(3, PinGuard.attemptsLeft(app))
        repeat(2) { PinGuard.recordFailure(app) }
        assertEquals(120, PinGuard.recordFailure(app))

        // Moves the last failure 25 hours back in PinGuard's own store; commit is synchronous, so
        // the next read sees it.
        app.getSharedPreferences("time_promise_pin_guard", Context.MODE_PRIVATE).edit()
            .putLong("last_failure_at", System.currentTimeMillis() - 25 * 3_600_000L).commit()
        assertEquals(0, PinGuard.lockedSeconds(app))
        repeat(2) { PinGuard.recordFailure(app) }
        assertEquals(30, PinGuard.recordFailure(app))
    }
}
