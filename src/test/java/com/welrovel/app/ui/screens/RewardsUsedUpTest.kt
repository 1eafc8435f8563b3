/*
 * Opens the rewards page on a day with 7200 seconds used and all three rewards spent, and checks
 * that the total-limit add button is disabled. It then switches the stored rule to sessions mode
 * while the page is open and expects both the session unlock and the timer add to be refused with
 * the same toast, leaving the engine state unchanged.
 */
package com.welrovel.app.ui.screens

import androidx.compose.ui.test.assertIsNotEnabled
import com.welrovel.app.Screen
import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * With today's three rewards spent: adding is closed by the total limit; in sessions mode the
 * buttons stay open, but an added timer and "unlock this session" are both refused.
 */
@RunWith(RobolectricTestRunner::class)
class RewardsUsedUpTest : PageTestBase() {
    private val state get() = TimeEngine.state.value

    @Test
    fun spentRewardsCloseTotalAddsAndRefuseSessionUnlock() {
        onboard()
        today(7200, "rewards_used" to 3)
        launch().use {
            open(Screen.Rewards)
            node(I18n.t("今天已用完")).assertExists()
            node("+15").assertIsNotEnabled()

            runBlocking { SettingsRepository(app).setRuleConfig(RuleConfig(limitMode = LimitMode.SESSIONS, bedtimeEnabled = false)) }
            // The engine takes up the stored rule asynchronously, so the test waits until the
            // engine state shows sessions mode before clicking.
            compose.waitUntil(10_000) { state.limitMode == LimitMode.SESSIONS }
            click(I18n.t("仅解锁本次"))
            assertEquals(I18n.t("今天加时次数用完了"), ShadowToast.getTextOfLatestToast())
            assertEquals(Screen.Rewards, screen())
            assertFalse(state.graceActive)

            click("+15")
            assertEquals(I18n.t("今天加时次数用完了"), ShadowToast.getTextOfLatestToast())
            assertFalse(state.adhocActive)
        }
    }
}
