/*
 * Launches MainActivity with boolean extras and checks which page each extra, or pair of extras,
 * opens, reading the result from AppViewModel's screen state. It also checks where entering the
 * parent PIN leads. Each launch is closed before the next one starts. The helpers wait for Compose
 * to settle before reading the screen or clicking digits.
 */
package com.welrovel.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The lock pages and overlays open MainActivity with extras; each extra leads to its own page. */
@RunWith(RobolectricTestRunner::class)
class IntentExtrasTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Every name passed in becomes an extra set to true; with no names the intent is a plain
     * launch.
     */
    private fun launch(vararg extras: String) = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it, true) } },
    )

    private fun ActivityScenario<MainActivity>.screen(): Screen? {
        // Waiting first lets any navigation triggered by the intent finish before the screen is
        // read.
        compose.waitForIdle()
        var screen: Screen? = null
        onActivity { screen = ViewModelProvider(it)[AppViewModel::class.java].screen.value }
        return screen
    }

    /**
     * Clicks the first node showing each digit in turn, so a digit that appears more than once on
     * screen still gets exactly one tap.
     */
    private fun typePin(pin: String) = pin.forEach { compose.onAllNodesWithText("$it").onFirst().performClick() }

    @Test
    fun eachExtraOpensItsPage() {
        // Stored once before all launches, so every gate below is checked against 123456.
        runBlocking { SettingsRepository(app).apply { setPin("123456"); setOnboardingDone(true) } }
        launch(MainActivity.EXTRA_HARDENING_LOCK).use { assertEquals(Screen.HardeningLock, it.screen()) }
        launch(MainActivity.EXTRA_LEAVE_MESSAGE).use { assertEquals(Screen.LeaveMessage, it.screen()) }
        // clear_tamper: after the parent PIN the engine re-applies today's rules and Home follows.
        launch(MainActivity.EXTRA_OPEN_PARENT_GATE, MainActivity.EXTRA_CLEAR_TAMPER).use {
            assertEquals(Screen.ParentGate, it.screen())
            typePin("123456")
            assertEquals(Screen.Home, it.screen())
            assertEquals(I18n.t("已按今天的规则重新计算"), ShadowToast.getTextOfLatestToast())
        }
        // from_lock without unlock_only: unlock-only follows from_lock, so the PIN unlocks this session.
        launch(MainActivity.EXTRA_OPEN_PARENT_GATE, MainActivity.EXTRA_FROM_LOCK).use {
            typePin("123456")
            assertEquals(Screen.Home, it.screen())
            // Besides the page, the engine state must show grace as active once the PIN is
            // entered.
            assertTrue(TimeEngine.state.value.graceActive)
        }
        // The plain parent entry leads on to the parent center.
        launch(MainActivity.EXTRA_OPEN_PARENT_GATE).use {
            compose.onAllNodesWithText(I18n.t("家长验证")).onFirst().assertExists()
            typePin("123456")
            assertEquals(Screen.ParentCenter, it.screen())
        }
    }
}
