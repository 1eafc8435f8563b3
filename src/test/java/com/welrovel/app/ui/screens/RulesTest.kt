package com.welrovel.app.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welrovel.app.Screen
import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules saved on the page are stored and the engine locks by them. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : PageTestBase() {
    private val state get() = TimeEngine.state.value

    @Test
    fun savedRulesAreStoredAndDecideTheLock() {
        onboard()
        today(65 * 60)
        launch().use {
            open(Screen.Rules)
            click(I18n.t("按次"))
            // "+" of the first stepper, the sessions a day: 2 -> 3.
            compose.onAllNodesWithText("+").onFirst().performScrollTo().performClick()
            node(I18n.t("{0} 次 / 天", 3)).assertExists()
            click(I18n.t("保存规则"))
            assertEquals(Screen.ParentCenter, screen())
            compose.waitUntil(10_000) { state.limitMode == LimitMode.SESSIONS }
            val stored = runBlocking { SettingsRepository(app).settings.first() }
            assertEquals(LimitMode.SESSIONS, stored.limitMode)
            assertEquals(3, stored.sessionsPerDay)
            // Without separate weekend values the weekend follows the weekday.
            assertEquals(3, stored.weekendSessionsPerDay)
            assertEquals(3, state.sessionsPerDay)
            assertEquals(20 * 60, state.limitSeconds)
            assertFalse(state.locked)

            // Back to a total of one hour: the 65 minutes already used lock the device.
            open(Screen.Rules)
            click(I18n.t("按总时长"))
            click("1")
            click(I18n.t("保存规则"))
            compose.waitUntil(10_000) { state.reason == LockReason.LIMIT }
            assertEquals(60 * 60, state.limitSeconds)
        }
    }
}
