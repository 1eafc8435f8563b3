/*
 * Starts a day with no usage and grants a 15-minute reward from the empty history page, then
 * exempts today from the rewards page. After each step it checks the toast, the return to Home and
 * the engine state, and at the end it finds both grants in the history.
 */
package com.welrovel.app.ui.screens

import androidx.compose.ui.test.onNodeWithText
import com.welrovel.app.Screen
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Add time and exempt today from the rewards page; the history lists what was granted. */
@RunWith(RobolectricTestRunner::class)
class RewardsTest : PageTestBase() {
    /**
     * A getter, so each assertion reads the engine's current state rather than a snapshot.
     */
    private val state get() = TimeEngine.state.value

    @Test
    fun addTimeAndExemptTodayAreListedInTheHistory() {
        onboard()
        today(0)
        launch().use {
            open(Screen.RewardsHistory)
            node(I18n.t("还没有加时记录。")).assertExists()
            click(I18n.t("再加一次"))
            click("+15")
            assertEquals(I18n.t("已加时 {0} 分钟", 15), ShadowToast.getTextOfLatestToast())
            assertEquals(Screen.Home, screen())
            assertEquals(1, state.rewardsUsed)
            // 135 × 60 seconds: the limit once the 15 reward minutes are added.
            assertEquals(135 * 60, state.limitSeconds)

            open(Screen.Rewards)
            click(I18n.t("今天免锁"))
            click(I18n.t("确认"))
            assertTrue(state.exemptToday)
            assertEquals(Screen.Home, screen())
            compose.onNodeWithText(I18n.t("今天已豁免")).assertExists()

            open(Screen.RewardsHistory)
            node(I18n.t("今天已加时 {0}/{1} 次", 1, 3)).assertExists()
            node(I18n.t("加时 {0} 分钟", 15)).assertExists()
            node(I18n.t("今日豁免")).assertExists()
        }
    }
}
