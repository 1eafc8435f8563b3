package com.welrovel.app.ui.screens

import androidx.compose.ui.test.onNodeWithText
import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In sessions mode, between two sessions Home counts down the break instead of the session. */
@RunWith(RobolectricTestRunner::class)
class HomeBreakTest : PageTestBase() {
    @Test
    fun homeCountsDownTheBreakBetweenSessions() {
        onboard(RuleConfig(limitMode = LimitMode.SESSIONS, breakMinutes = 10, bedtimeEnabled = false))
        // The first of two sessions is over; its break ends in 5.5 minutes.
        today(1200, "sessions_used" to 1, "break_until" to System.currentTimeMillis() + 330_000)
        launch().use {
            assertEquals(LockReason.BREAK, TimeEngine.state.value.reason)
            compose.onNodeWithText(I18n.t("先休息一下")).assertExists()
            compose.onNodeWithText(I18n.t("休息剩余")).assertExists()
            compose.onNodeWithText("00:05").assertExists()
        }
    }
}
