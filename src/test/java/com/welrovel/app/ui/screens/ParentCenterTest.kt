/*
 * Reaches the parent center from Home through the PIN gate and checks that each action changes the
 * engine or device admin. The test seeds 600 used seconds in the engine's usage preferences and
 * sets the device admin active, so the page starts with both shown. The actions run in sequence:
 * start and end a temporary timer, reset today, switch device admin off, then lock for today,
 * which takes the app back to Home.
 */
package com.welrovel.app.ui.screens

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.MainActivity
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import com.welrovel.app.util.PermissionUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The parent center, reached from Home through the PIN gate, drives the engine and device admin. */
@RunWith(RobolectricTestRunner::class)
class ParentCenterTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Parent-center items can sit below the visible area, so each click scrolls first.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun gateOpensParentCenterWhoseActionsReachEngineAndDeviceAdmin() {
        // The PIN opens the gate, bedtime is off so the hour cannot lock the device, and the
        // onboarding flag skips setup.
        runBlocking {
            SettingsRepository(app).run {
                setPin("123456")
                setRuleConfig(RuleConfig(bedtimeEnabled = false))
                setOnboardingDone(true)
            }
        }
        // Ten minutes already used today, as the engine stores it.
        app.getSharedPreferences("time_promise_usage", Context.MODE_PRIVATE).edit()
            .putString("date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
            .putInt("used_seconds", 600).commit()
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // With the admin active, the admin switch starts in its on state.
        shadowOf(dpm).setActiveAdmin(PermissionUtils.deviceAdminComponent(app))

        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithContentDescription(I18n.t("家长中心")).performClick()
            "123456".forEach { compose.onNodeWithText(it.toString()).performClick() }
            waitForText(I18n.t("临时计时"))
            // The 600 seeded seconds show as 10 minutes.
            compose.onNodeWithText(I18n.t("{0} 分钟", 10)).assertExists()

            // Ad-hoc timer: the dialog's start button starts the engine's countdown, "end" clears it.
            click(I18n.t("开始"))
            // The first click only opens the dialog; this button starts the countdown.
            compose.onNodeWithText(I18n.t("开始计时")).performClick()
            compose.waitForIdle()
            assertTrue(TimeEngine.state.value.adhocActive)
            // No duration was chosen in the dialog, so the countdown starts at 30 minutes.
            assertEquals(30, TimeEngine.state.value.adhocMinutes)
            compose.onNodeWithText(I18n.t("临时计时中")).assertExists()
            click(I18n.t("结束"))
            compose.waitForIdle()
            // Ending the timer clears the engine's flag immediately after idling.
            assertFalse(TimeEngine.state.value.adhocActive)

            // Reset today clears the used time.
            click(I18n.t("今日重置"))
            // The reset asks for confirmation; used time is cleared only after this button.
            compose.onNodeWithText(I18n.t("重置")).performClick()
            compose.waitForIdle()
            assertEquals(0, TimeEngine.state.value.totalUsedSeconds)
            // The page's used-time figure follows the engine down to zero.
            compose.onNodeWithText(I18n.t("{0} 分钟", 0)).assertExists()

            // Device admin switch off removes the active admin.
            compose.onNodeWithText(I18n.t("已开启，卸载前需要先关闭")).assertExists()
            // onNode needs exactly one match, so the admin switch must be the only toggleable node
            // on the page.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            waitForText(I18n.t("已关闭，可以直接卸载 App"))
            assertFalse(dpm.isAdminActive(PermissionUtils.deviceAdminComponent(app)))
            // Switching off shows a toast, checked here as the newest one.
            assertEquals(I18n.t("设备管理员已关闭，现在可以卸载 App"), ShadowToast.getTextOfLatestToast())

            // Lock for today: a forced lock, and the device goes back to Home.
            click(I18n.t("今日锁定"))
            compose.waitForIdle()
            assertEquals(LockReason.FORCED, TimeEngine.state.value.reason)
            assertTrue(TimeEngine.state.value.locked)
            // After the lock, the app has left the parent center, so its timer section is gone.
            compose.onNodeWithText(I18n.t("临时计时")).assertDoesNotExist()
        }
    }
}
