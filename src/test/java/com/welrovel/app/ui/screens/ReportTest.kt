/*
 * Seeds today's usage, yesterday's history and one reward through the base class, then opens the
 * report and checks each figure it derives from them.
 */
package com.welrovel.app.ui.screens

import androidx.compose.ui.test.onNodeWithText
import com.welrovel.app.Screen
import com.welrovel.app.i18n.I18n
import java.time.LocalDate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The report shows today, its top apps, the 7-day history the engine keeps and today's rewards. */
@RunWith(RobolectricTestRunner::class)
class ReportTest : PageTestBase() {
    @Test
    fun reportShowsTodayTopAppsWeekAndRewards() {
        installApp(GAME, "Game")
        onboard()
        val yesterday = LocalDate.now().minusDays(1)
        // 1500 seconds is the 25 minutes asserted below, 900 seconds of Game is 15 minutes, and
        // yesterday's 3600 seconds is the 60 minutes in the week total.
        today(
            1500,
            "app_usage" to "$GAME=900",
            "history" to "$yesterday|3600|$GAME=3000|7200",
            "rewards_used" to 1,
            "reward_log" to "${System.currentTimeMillis()}|add|15",
        )
        launch().use {
            open(Screen.Report)
            compose.onNodeWithText(I18n.t("{0} 分钟", 25)).assertExists()
            node("Game").assertExists()
            node(I18n.t("{0} 分钟", 15)).assertExists()
            node(I18n.t("近 7 天")).assertExists()
            node("%02d/%02d".format(yesterday.monthValue, yesterday.dayOfMonth)).assertExists()
            // The week: 60 + 25 minutes, 85 / 7 = 12 a day, no day over its limit.
            node(I18n.t("{0} 小时 {1} 分", 1, 25)).assertExists()
            node(I18n.t("{0} 分钟", 12)).assertExists()
            node(I18n.t("{0} 天", 0)).assertExists()
            // Today's 25 minutes appear with their share as a whole percent; 21 fits a 120-minute
            // limit (25 / 120 = 20.8).
            node(I18n.t("{0}（{1}%）", I18n.t("{0} 分钟", 25), 21)).assertExists()
            node(I18n.t("{0}/{1} 次", 1, 3)).assertExists()
            node(I18n.t("+{0} 分钟", 15)).assertExists()
        }
    }
}
