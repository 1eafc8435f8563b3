/*
 * Marks onboarding done, makes every protection check pass through Robolectric shadows, fakes a
 * Huawei maker and opens the protection page through the activity's view model. It then revokes
 * device admin and drives the activity through a pause and resume so that the checks are read
 * again. It expects one pending item whose fix button sends the device admin request. Last, with a
 * different maker, a freshly composed page shows the generic auto-start text instead of the vendor
 * section.
 */
package com.welrovel.app.ui.screens

import android.app.Application
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.AppViewModel
import com.welrovel.app.MainActivity
import com.welrovel.app.Screen
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.i18n.I18n
import com.welrovel.app.util.PermissionUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/** The protection page counts the checks that are off, offers their fixes and the vendor guide. */
@RunWith(RobolectricTestRunner::class)
class ProtectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun protectionCountsFailingChecksAndShowsTheVendorGuide() {
        runBlocking {
            SettingsRepository(app).setRuleConfig(RuleConfig(bedtimeEnabled = false))
            SettingsRepository(app).setOnboardingDone(true)
        }
        // Build.MANUFACTURER is a static final field, so it is overwritten through reflection; the
        // page's vendor guide follows this value.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "HUAWEI")
        // Every check on.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/com.welrovel.app.service.WelroVelAccessibilityService",
        )
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // Uses the component that PermissionUtils reports, so the admin check sees it as active.
        shadowOf(dpm).setActiveAdmin(PermissionUtils.deviceAdminComponent(app))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)

        val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        scenario.use {
            compose.waitForIdle()
            lateinit var viewModel: AppViewModel
            // ViewModelProvider on the activity returns the instance the activity already uses, so
            // navigate changes the shown page without going through the UI.
            scenario.onActivity { viewModel = ViewModelProvider(it)[AppViewModel::class.java] }
            viewModel.navigate(Screen.Protection)
            compose.onNodeWithText(I18n.t("防护正常")).assertExists()
            compose.onNodeWithText(I18n.t("华为 / HarmonyOS")).assertExists()
            compose.onNodeWithText(I18n.t("华为：设置 → 应用和服务 → 应用启动管理 → 时间约定 → 手动管理，允许后台活动")).assertExists()
            compose.onNodeWithText(I18n.t("侧载安装")).assertExists()

            // Device admin turned off in system settings: read again on return, counted, and its fix asks for it.
            dpm.removeActiveAdmin(PermissionUtils.deviceAdminComponent(app))
            // Stepping down to STARTED and back to RESUMED pauses and resumes the activity, and
            // that is when the checks are read again.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText(I18n.t("还有 {0} 项待处理", 1)).assertExists()
            // Each call pops one recorded intent; the loop empties the queue so that the next read
            // returns only the intent from the fix button.
            while (shadowOf(app).nextStartedActivity != null) Unit
            compose.onNodeWithText(I18n.t("去开启")).performScrollTo().performClick()
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).nextStartedActivity.action)

            // Another maker: no vendor card, the generic auto-start text.
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Google")
            // Going to the parent center and back composes the protection page anew, so it reads
            // the new maker.
            viewModel.navigate(Screen.ParentCenter)
            compose.waitForIdle()
            viewModel.navigate(Screen.Protection)
            compose.onNodeWithText(I18n.t("部分系统需要允许自启动和后台运行，请在应用信息中检查")).assertExists()
            compose.onNodeWithText(I18n.t("系统适配")).assertDoesNotExist()
        }
    }
}
