/*
 * Drives the per-app limit page in a launched MainActivity and checks each change in three places:
 * the page text, TimeEngine's live state and the settings persisted by SettingsRepository. The app
 * is installed and the day's usage is seeded before launch, so the game has already used 30
 * minutes when its limit is first set. Engine updates arrive asynchronously, so each state check
 * polls for up to ten seconds.
 */
package com.welrovel.app.ui.screens

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.welrovel.app.Screen
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.engine.ForegroundAppTracker
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A per-app limit set on the page is stored and locks that app while it is in front. */
@RunWith(RobolectricTestRunner::class)
class AppLimitsTest : PageTestBase() {
    /**
     * This is a getter, so every access reads the engine's current state rather than a snapshot
     * taken at construction.
     */
    private val state get() = TimeEngine.state.value
    /**
     * Reads the first emission of the settings flow, which is what is persisted at that moment.
     */
    private fun stored() = runBlocking { SettingsRepository(app).settings.first().appLimits }

    @Test
    fun limitSetOnThePageLocksThatAppOnceUsedUp() {
        installApp(GAME, "Game")
        onboard()
        // 1800 s is 30 minutes of game use, the same as the limit the first click sets, so the
        // page reports the game as used up straight away.
        today(1800, "app_usage" to "$GAME=1800")
        launch().use {
            open(Screen.AppLimits)
            click(I18n.t("限制"))
            node(I18n.t("{0} 分", 30)).assertExists()
            node(I18n.t("今天已用完")).assertExists()
            compose.waitUntil(10_000) { state.appLimits == mapOf(GAME to 30) }
            assertEquals(mapOf(GAME to 30), stored())
            // The APP_LIMIT lock depends on which package is in front, so the tracker is pointed
            // at the game here.
            ForegroundAppTracker.currentPackage = GAME
            compose.waitUntil(10_000) { state.reason == LockReason.APP_LIMIT }
            assertEquals(GAME, state.limitedAppPackage)

            // "+" (the second step button of the row) raises the limit by 5 minutes: the game is free again.
            compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(I18n.t("{0} 分", 30))))[1].performClick()
            node(I18n.t("{0} 分", 35)).assertExists()
            // 35 minutes allowed against 30 used leaves time, so the engine unlocks.
            compose.waitUntil(10_000) { !state.locked }
            assertEquals(mapOf(GAME to 35), stored())

            compose.onNodeWithContentDescription(I18n.t("移除限制")).performClick()
            node(I18n.t("还没有限制任何应用，从下面挑一个吧。")).assertExists()
            // Removing the limit must also empty the engine's map, not only the stored one.
            compose.waitUntil(10_000) { state.appLimits.isEmpty() }
            assertEquals(emptyMap<String, Int>(), stored())
        }
    }
}
