/*
 * Runs the hardening flow on MainActivity with DevicePolicyManager shadowed by the nested
 * DevicePolicy class, then calls HardeningManager directly. The first test is one ordered
 * sequence, and each step relies on the one before it. It starts without device owner, becomes
 * owner under a forced lock, switches hardening on, passes the hardening lock page with the PIN,
 * switches hardening off and finally leaves device owner. Stored settings and policy state are
 * read through waitFor, which idles the main thread between checks. The second test removes a
 * suspended package before exitDeviceOwner runs.
 */
package com.welrovel.app.ui.screens

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.UserManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.AppViewModel
import com.welrovel.app.MainActivity
import com.welrovel.app.Screen
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import com.welrovel.app.util.HardeningManager
import com.welrovel.app.util.PermissionUtils
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Advanced page, hardening on/off as device owner, the hardening lock page and leaving device owner. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HardeningTest.DevicePolicy::class])
class HardeningTest {
    /** Robolectric's policy manager lacks the status bar and clear-owner calls a device owner makes. */
    @Implements(DevicePolicyManager::class)
    class DevicePolicy : ShadowDevicePolicyManager() {
        /**
         * Holds the last value the app passed in, so the test can assert the status-bar policy,
         * which the base shadow does not record.
         */
        var statusBarDisabled = false

        @Implementation
        protected fun setStatusBarDisabled(admin: ComponentName, disabled: Boolean): Boolean {
            statusBarDisabled = disabled
            // Returning true reports the call as successful to the caller.
            return true
        }

        @Implementation
        protected fun clearDeviceOwnerApp(packageName: String) {
            // Nulls the shadow's static deviceOwner field by reflection, so isDeviceOwnerApp
            // answers false from then on.
            ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "deviceOwner", null)
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The application context is shared between the repository writes and the activity, so the
     * activity sees what the test stored.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = SettingsRepository(app)

    /**
     * Items on the advanced pages can sit below the visible area, so each click scrolls first.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // The view model's coroutines resume on the main thread, which only runs while the test idles it.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Reads the persisted flag, not the view model's copy.
     */
    private fun hardeningStored() = runBlocking { repository.settings.first().hardeningEnabled }

    @Test
    fun hardeningNeedsDeviceOwnerAndTogglesThePoliciesUntilOwnerIsLeft() {
        // The PIN is needed later at the lock page, bedtime is off so the hour of the run cannot
        // lock the device, and the onboarding flag makes the launch open past setup.
        runBlocking {
            repository.setPin("123456")
            repository.setRuleConfig(RuleConfig(bedtimeEnabled = false))
            repository.setOnboardingDone(true)
        }
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // Extracting the custom shadow gives access to statusBarDisabled on the same manager the
        // app uses.
        val policy = Shadow.extract<DevicePolicy>(dpm)
        val admin = PermissionUtils.deviceAdminComponent(app)
        val userManager = app.getSystemService(UserManager::class.java)
        // The launcher intent is resolved from the app's own manifest, so this starts MainActivity
        // as a user would.
        val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        scenario.use {
            compose.waitForIdle()
            lateinit var viewModel: AppViewModel
            // onActivity runs synchronously on the main thread, so viewModel is assigned before
            // navigate uses it, and it is the same instance the activity holds.
            scenario.onActivity { viewModel = ViewModelProvider(it)[AppViewModel::class.java] }
            // Navigating directly skips the PIN gate for the first half of the test.
            viewModel.navigate(Screen.ParentCenter)

            // Not device owner: the page shows the activation command once the risk is acknowledged.
            click(I18n.t("高级"))
            compose.onNodeWithText(I18n.t("未激活 · 可选")).assertExists()
            click(I18n.t("加固模式"))
            compose.onNodeWithText(I18n.t("未激活")).assertExists()
            click(I18n.t("我已阅读并了解风险，显示激活方式"))
            // The command is compared exactly with HardeningManager's own text, so the page must
            // show it unaltered.
            compose.onNodeWithText(HardeningManager.activationCommand(app)).assertExists()
            compose.onNodeWithContentDescription(I18n.t("返回")).performClick()

            // As device owner, during a lock: switching on blocks uninstall, adds the restrictions, disables the status bar.
            shadowOf(dpm).setDeviceOwner(admin)
            // The engine is put into a locked state before hardening is switched on, matching the
            // case the comment above describes.
            TimeEngine.forceLock()
            click(I18n.t("加固模式"))
            compose.onNodeWithText(I18n.t("已激活 Device Owner")).assertExists()
            click(I18n.t("启用加固保护"))
            // The stored flag and the uninstall block are applied asynchronously, so the test
            // waits for both before checking the other policies.
            waitFor { hardeningStored() && dpm.isUninstallBlocked(admin, app.packageName) }
            assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
            assertTrue(policy.statusBarDisabled)

            // The hardening lock page shows the lock's reason; the parent's PIN leads back to the parent pages.
            viewModel.navigate(Screen.HardeningLock)
            compose.onNodeWithText(I18n.t("家长已锁定设备")).assertExists()
            compose.onNodeWithText(I18n.t("加固模式已开启")).assertExists()
            // This opens the PIN entry; the six digits typed next must match the PIN stored at
            // setup.
            click(I18n.t("家长验证"))
            "123456".forEach { compose.onNodeWithText(it.toString()).performClick() }
            // The advanced entry appears only once the PIN has taken the app back to the parent
            // pages.
            waitFor { compose.onAllNodes(hasText(I18n.t("高级"))).fetchSemanticsNodes().isNotEmpty() }
            click(I18n.t("高级"))
            click(I18n.t("加固模式"))

            // Switching off asks first, then lifts every policy.
            click(I18n.t("启用加固保护"))
            // Switching off first opens a confirmation dialog; the policies are lifted only after
            // this button.
            compose.onNodeWithText(I18n.t("关闭")).performClick()
            waitFor { !hardeningStored() && !dpm.isUninstallBlocked(admin, app.packageName) }
            assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
            assertFalse(policy.statusBarDisabled)

            // Leaving device owner: confirmed, then the owner and the admin are gone.
            click(I18n.t("退出加固模式（取消 Device Owner）"))
            compose.onNodeWithText(I18n.t("确认退出")).performClick()
            // Once device owner has been left, the page's status returns to the not-activated
            // text.
            waitFor { compose.onAllNodes(hasText(I18n.t("未激活 · 可选"))).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(I18n.t("已退出加固模式"), ShadowToast.getTextOfLatestToast())
            assertFalse(dpm.isDeviceOwnerApp(app.packageName))
            // Leaving device owner must also deactivate the device admin, not only clear the
            // owner.
            assertFalse(dpm.isAdminActive(admin))
        }
    }

    @Test
    fun anAppUninstalledWhileSuspendedDoesNotStopLeavingDeviceOwner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = PermissionUtils.deviceAdminComponent(app)
        shadowOf(dpm).setDeviceOwner(admin)
        val game = "com.example.game"
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = game; applicationInfo = ApplicationInfo().apply { packageName = game } },
        )
        // With hardening on and locked, the listed package is suspended through the admin
        // component.
        HardeningManager.apply(app, AppSettings(hardeningEnabled = true), locked = true, suspendPackages = setOf(game))
        assertTrue(dpm.isPackageSuspended(admin, game))
        // The package disappears while it is still suspended, so exiting cannot find the package
        // it suspended.
        shadowOf(app.packageManager).removePackage(game)
        // Leaving device owner must still succeed, and clear the owner, in spite of the missing
        // package.
        assertTrue(HardeningManager.exitDeviceOwner(app).isSuccess)
        assertFalse(dpm.isDeviceOwnerApp(app.packageName))
    }
}
