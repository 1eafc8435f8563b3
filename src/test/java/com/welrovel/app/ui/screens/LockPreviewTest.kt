/*
 * Opens Home after the day's allowance is used up, previews the lock page and unlocks once through
 * the parent PIN. The unlock sets the engine's grace flag and clears locked. A screen-off followed
 * by an explicit TimeEngine.tick ends it, so the limit lock returns without waiting for the
 * engine's own schedule.
 */
package com.welrovel.app.ui.screens

import android.os.PowerManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import com.welrovel.app.Screen
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A locked Home, its lock preview, and "unlock this time" through the parent PIN until screen-off. */
@RunWith(RobolectricTestRunner::class)
class LockPreviewTest : PageTestBase() {
    @Test
    fun unlockOnceFromThePreviewLastsUntilScreenOff() {
        onboard()
        // 7200 s is 120 minutes, the whole allowance onboard sets, so the engine starts with
        // reason LIMIT.
        today(7200)
        launch().use {
            // The locked text can appear on more than one node, so the first match is enough.
            compose.onAllNodesWithText(I18n.t("已锁定")).onFirst().assertExists()
            assertEquals(LockReason.LIMIT, TimeEngine.state.value.reason)
            click(I18n.t("预览锁屏页"))
            compose.onNodeWithText(I18n.t("今天的时间\n用完啦")).assertExists()
            click(I18n.t("仅解锁本次（不计时）"))
            assertEquals(Screen.ParentGate, screen())
            // typePin enters the PIN that onboard stored, so the gate accepts it and returns to
            // Home.
            typePin()
            assertEquals(Screen.Home, screen())
            assertTrue(TimeEngine.state.value.graceActive)
            assertFalse(TimeEngine.state.value.locked)
            // While grace is active, Home shows the parent-unlock notice instead of the lock.
            compose.onNodeWithText(I18n.t("家长解锁中")).assertExists()
            // The screen going off ends the unlock: the limit locks again.
            shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
            // Calling tick directly makes the engine read the screen as off now.
            TimeEngine.tick()
            assertTrue(TimeEngine.state.value.locked)
            assertFalse(TimeEngine.state.value.graceActive)
        }
    }
}
