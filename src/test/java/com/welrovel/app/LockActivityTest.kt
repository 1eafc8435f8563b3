/*
 * Drives a locked device through the real launch path under Robolectric: onboarding is stored,
 * TimeEngine is started and forced into a lock, then activities are launched three ways and the
 * intents they start are read from the shadow application. A launcher launch must start
 * LockActivity, and a launch carrying the parent-gate extra must not. Clicking the gate button on
 * LockActivity must start MainActivity with the gate and from-lock extras set and the unlock-only
 * extra explicitly false. Because started() drains the queue of started intents, each check sees
 * only what the launch before it produced.
 */
package com.welrovel.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Launching the app while locked brings up LockActivity, whose parent button hands over to the gate. */
@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    /**
     * An empty compose rule hosts no activity of its own; it only lets the test find and click
     * Compose nodes in whatever activity ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The activities started since the last call. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * Matches on the explicit component's class name, so an intent with no component never counts
     * as a lock-page start.
     */
    private fun List<Intent>.startsLockPage() = any { it.component?.className == LockActivity::class.java.name }

    @Test
    fun aLockedLaunchBringsUpTheLockPageWhoseParentButtonOpensTheGate() {
        // Written through the repository before TimeEngine.start, so the engine loads settings
        // that already have onboarding done.
        runBlocking { SettingsRepository(app).setOnboardingDone(true) }
        TimeEngine.start(app)
        // Settings load asynchronously after start, so the loop polls currentSettings every 20 ms
        // for at most 20 seconds before the lock is forced.
        val deadline = System.currentTimeMillis() + 20_000
        while (!TimeEngine.currentSettings.onboardingDone && System.currentTimeMillis() < deadline) Thread.sleep(20)
        TimeEngine.forceLock()

        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            // waitForIdle lets the activity finish composing and starting other activities before
            // the started-intent queue is read.
            compose.waitForIdle()
            assertTrue(started().startsLockPage())
        }
        // The lock page's own hand-over to the parent gate must reach MainActivity's gate.
        ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_PARENT_GATE, true),
        ).use {
            compose.waitForIdle()
            // The previous block drained the queue, so only intents from this launch are checked.
            assertFalse(started().startsLockPage())
        }

        ActivityScenario.launch<LockActivity>(Intent(app, LockActivity::class.java)).use {
            // Drains what LockActivity's own launch queued, so the single() below sees only the
            // intents started by the click.
            started()
            compose.onNodeWithText(I18n.t("家长验证")).performScrollTo().performClick()
            // single() fails the test if the click starts no MainActivity or more than one.
            val gate = started().single { it.component?.className == MainActivity::class.java.name }
            assertTrue(gate.getBooleanExtra(MainActivity.EXTRA_OPEN_PARENT_GATE, false))
            assertTrue(gate.getBooleanExtra(MainActivity.EXTRA_FROM_LOCK, false))
            // Compared with false through extras?.get rather than getBooleanExtra, so a missing
            // unlock-only extra reads as null and fails instead of passing as the default.
            assertEquals(false, gate.extras?.get(MainActivity.EXTRA_UNLOCK_ONLY))
        }
    }
}
