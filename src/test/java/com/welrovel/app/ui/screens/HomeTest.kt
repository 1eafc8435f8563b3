package com.welrovel.app.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.welrovel.app.Screen
import com.welrovel.app.i18n.I18n
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home shows the time left, today's apps and their limits, and leads to the parent gate. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : PageTestBase() {
    @Test
    fun homeShowsTimeLeftTodaysAppsAndLimits() {
        installApp(GAME, "Game")
        onboard(appLimits = mapOf(GAME to 30))
        // 25 minutes used today, ten of them in the game; 20 s elsewhere is too little to list.
        today(1500, "app_usage" to "$GAME=600;com.example.brief=20")
        launch().use {
            compose.onNodeWithText(I18n.t("今天还可以玩")).assertExists()
            // 120 - 25 = 95 minutes left.
            compose.onNodeWithText("01:35").assertExists()
            node(I18n.t("剩余 {0}", I18n.t("{0} 小时 {1} 分", 1, 35))).assertExists()
            node(I18n.t("今日共 {0} 分钟", 25)).assertExists()
            node(I18n.t("{0} 分钟", 10)).assertExists()
            // The game's 30-minute limit with 10 minutes used.
            node(I18n.t("剩余 {0}", I18n.t("{0} 分钟", 20))).assertExists()
            compose.onAllNodesWithText("Game").assertCountEquals(2)
            compose.onAllNodesWithText("com.example.brief").assertCountEquals(0)
            click(I18n.t("家长中心"))
            assertEquals(Screen.ParentGate, screen())
        }
    }
}
