/*
 * Runs one activity through each section of the settings page in order, so later steps depend on
 * earlier ones. Switching to Chinese recreates the activity, a new recovery code replaces the
 * stored one, and the statistics switch toggles Analytics. Hiding the icon first asks for
 * notification permission and then disables the launcher alias, and unmanaging clears the stored
 * PIN and onboarding and enables the alias again. Stored values are read straight from the
 * repository's settings flow and are polled where the write completes later.
 */
package com.welrovel.app.ui.screens

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.AppViewModel
import com.welrovel.app.MainActivity
import com.welrovel.app.Screen
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.data.AppLanguage
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.i18n.I18n
import com.welrovel.app.util.LocaleHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings page's language, recovery code, statistics, hidden icon and unmanage. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shared by setup and assertions; each settings() call takes the flow's current first value.
     */
    private val repository = SettingsRepository(app)
    /**
     * The alias component whose enabled state stands for the visible launcher icon.
     */
    private val alias = ComponentName(app.packageName, "com.welrovel.app.LauncherAlias")

    private fun settings() = runBlocking { repository.settings.first() }

    /**
     * Scrolls the node into view before clicking, since settings rows may lie below the fold.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // The view model's coroutines resume on the main thread, which only runs while the test idles it.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Reads the alias state straight from the package manager, independent of the stored
     * hiddenMode.
     */
    private fun aliasState() = app.packageManager.getComponentEnabledSetting(alias)

    @Test
    fun settingsPageChangesLanguageCodesStatisticsLauncherIconAndUnmanages() {
        runBlocking {
            repository.setPin("123456")
            repository.setRecoveryCode("11112222")
            repository.setRuleConfig(RuleConfig(bedtimeEnabled = false))
            repository.setOnboardingDone(true)
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notifications start off, which forces the permission step when the icon is hidden.
        notifications.setNotificationsEnabled(false)
        val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        scenario.use {
            compose.waitForIdle()
            // Reaches the page through the view model instead of by tapping.
            scenario.onActivity { ViewModelProvider(it)[AppViewModel::class.java].navigate(Screen.Settings) }

            // Language: saved, the activity is rebuilt in that locale and the page reads Chinese.
            click("简体中文")
            // Lets the activity recreation finish before its locale is checked.
            compose.waitForIdle()
            assertEquals(AppLanguage.ZH, LocaleHelper.language(app))
            scenario.onActivity { assertEquals("zh", it.resources.configuration.locales[0].language) }
            // Polled because the stored language is written after the click returns.
            waitFor { settings().language == AppLanguage.ZH }
            // A literal that is not looked up, so it checks that the page text really is Chinese.
            compose.onNodeWithText("隐藏桌面图标").assertExists()

            // A new recovery code replaces the old one.
            click(I18n.t("重新生成恢复码"))
            compose.onNodeWithText(I18n.t("生成")).performClick()
            waitFor { compose.onAllNodes(hasText(I18n.t("新的恢复码"))).fetchSemanticsNodes().isNotEmpty() }
            // Matches any node that has a text entry of exactly eight digits.
            val eightDigits = SemanticsMatcher("eight digits") { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{8}")) }
            }
            // single() fails unless exactly one node and one text match, so the new code must be
            // the only eight-digit text shown.
            val code = compose.onAllNodes(eightDigits).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
            compose.onNodeWithText(I18n.t("我已记下")).performClick()
            assertTrue(repository.verifyRecoveryCode(code, settings()))
            assertFalse(repository.verifyRecoveryCode("11112222", settings()))

            // Anonymous statistics switch on and off again.
            click(I18n.t("匿名使用统计"))
            // Analytics.enabled is read right after the click, with no waiting.
            assertTrue(Analytics.enabled)
            click(I18n.t("匿名使用统计"))
            assertFalse(Analytics.enabled)

            // Hidden icon without notifications: the permission is asked first, the grant opens the confirmation.
            compose.onNodeWithText(I18n.t("开启通知后才能隐藏图标，避免找不到入口。")).assertExists()
            click(I18n.t("隐藏桌面图标"))
            // With notifications off, the first tap shows no confirmation; it only requests the
            // permission.
            compose.onNodeWithText(I18n.t("隐藏桌面图标？")).assertDoesNotExist()
            // Turned on before the request is answered, so the app finds notifications enabled
            // once the grant arrives.
            notifications.setNotificationsEnabled(true)
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
                // Feeds the grant straight to the activity with the recorded request code, as the
                // system would.
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            compose.onNodeWithText(I18n.t("开启")).performClick()
            waitFor { settings().hiddenMode }
            // A disabled alias means the launcher icon is hidden.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState())

            // Showing the icon again needs no confirmation; hiding with notifications on asks only to confirm.
            click(I18n.t("隐藏桌面图标"))
            waitFor { !settings().hiddenMode }
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState())
            click(I18n.t("隐藏桌面图标"))
            compose.onNodeWithText(I18n.t("开启")).performClick()
            waitFor { settings().hiddenMode }

            // Unmanage: only the typed phrase enables it; it clears the settings and restores the icon.
            click(I18n.t("解除管控"))
            compose.onNodeWithText(I18n.t("解除")).assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput(I18n.t("确认解除"))
            compose.onNodeWithText(I18n.t("解除")).assertIsEnabled().performClick()
            // Polled, as the unmanage result appears only after the clearing finishes.
            waitFor { compose.onAllNodes(hasText(I18n.t("已解除管控"))).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(settings().onboardingDone)
            // An empty pinHash is how the cleared PIN is stored.
            assertEquals("", settings().pinHash)
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState())
            // With onboarding cleared, leaving the page starts over at Welcome.
            compose.onNodeWithText(I18n.t("知道了")).performClick()
            waitFor { compose.onAllNodes(hasText(I18n.t("开始设置"))).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
