/*
 * Walks the first setup in MainActivity from a fresh install: PIN entry with a mismatch, the
 * recovery code, the accessibility check, session rules, then Home. The recovery code is read from
 * the screen, which is the only place the test can get it. The accessibility service is enabled by
 * writing the secure setting between two clicks. At the end, the test reads back through
 * SettingsRepository the PIN, recovery code and session counts that setup stored.
 */
package com.welrovel.app.ui.screens

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.MainActivity
import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.i18n.I18n
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first setup from Welcome through PIN, recovery code, permissions and time setup to Home. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Keys are translated here, so callers pass the source strings and the test follows the
     * current language.
     */
    private fun click(key: String) = compose.onNodeWithText(I18n.t(key)).performScrollTo().performClick()

    private fun waitFor(key: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(I18n.t(key)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Each digit key is scrolled into view before it is pressed, since the pad may not fit on
     * screen.
     */
    private fun typePin(pin: String) = pin.forEach { compose.onNodeWithText(it.toString()).performScrollTo().performClick() }

    @Test
    fun firstSetupStoresPinRecoveryCodeAndSessionRules() {
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithText(I18n.t("开始设置")).performClick()
            // A confirmation that differs starts the entry over.
            typePin("123456")
            typePin("654321")
            compose.onNodeWithText(I18n.t("两次输入不一致，请重来")).assertExists()
            // After the mismatch, entry starts over from the first PIN prompt, so the next two
            // entries are a new pair.
            compose.onNodeWithText(I18n.t("输入 6 位 PIN")).assertExists()
            typePin("123456")
            typePin("123456")

            waitFor("请抄下恢复码")
            // Matches a node whose text is exactly eight digits, so the recovery code is picked
            // out without knowing its value.
            val eightDigits = SemanticsMatcher("8-digit code") { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d{8}").matches(it.text) }
            }
            val code = compose.onNode(eightDigits).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
            click("我已记下")

            // Accessibility is the one permission the page insists on.
            compose.onNodeWithText(I18n.t("让时间约定看见当前应用")).assertExists()
            // The first attempt fails because the accessibility service is not yet enabled, and
            // the page shows its hint instead of moving on.
            click("我已开启，下一步")
            compose.onNodeWithText(I18n.t("还差无障碍权限。Android 13 及以上如果开关是灰的，请在应用信息里点「允许受限设置」。")).assertExists()
            // Naming the app's service in the enabled-services setting is what the page checks, so
            // the retry passes.
            Settings.Secure.putString(
                app.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "${app.packageName}/com.welrovel.app.service.WelroVelAccessibilityService",
            )
            click("我已开启，下一步")

            compose.onNodeWithText(I18n.t("时长设置")).assertExists()
            // Switching to sessions mode shows the sessions card whose stepper is pressed next.
            click("按次")
            // One more session a day than the default, on the first stepper of the sessions card.
            compose.onAllNodesWithText("+")[0].performClick()
            click("完成设置")

            // Waiting for the pairing page means setup has finished writing its settings.
            waitFor("绑定家长端")
            val repo = SettingsRepository(app)
            val s = runBlocking { repo.settings.first() }
            assertTrue(s.onboardingDone)
            assertEquals(LimitMode.SESSIONS, s.limitMode)
            // Three sessions of 20 minutes on weekdays and at weekends: one stepper press raised
            // the sessions count on both.
            assertEquals(listOf(3, 20, 3, 20), listOf(s.sessionsPerDay, s.minutesPerSession, s.weekendSessionsPerDay, s.weekendMinutesPerSession))
            assertTrue(repo.verifyPin("123456", s))
            // The first, mismatched entry must not have been stored as the PIN.
            assertFalse(repo.verifyPin("654321", s))
            assertTrue(repo.verifyRecoveryCode(code, s))

            click("稍后再绑定")
            // Postponing pairing lands on Home, which shows the parent-center button.
            compose.onNodeWithContentDescription(I18n.t("家长中心")).assertExists()
        }
    }
}
