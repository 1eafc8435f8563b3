/*
 * Renders the app's whole UI by mapping the view model's current screen to one page composable and
 * wiring each page's callbacks back into the view model. Navigation is a single state value: pages
 * call viewModel.navigate, the screen flow emits the new value, and the when block recomposes to
 * the matching page. The system back button is mapped separately, with its own parent-screen table
 * that mostly matches each page's onBack. Time state comes from the shared TimeEngine rather than
 * the view model and is passed to the pages that show it. An update dialog can sit on top of any
 * page.
 */
package com.welrovel.app.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrovel.app.AppViewModel
import com.welrovel.app.Screen
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppUpdateDialog
import com.welrovel.app.ui.screens.AdvancedScreen
import com.welrovel.app.ui.screens.AppLimitsScreen
import com.welrovel.app.ui.screens.HardeningLockScreen
import com.welrovel.app.ui.screens.HardeningScreen
import com.welrovel.app.ui.screens.HomeScreen
import com.welrovel.app.ui.screens.LeaveMessageScreen
import com.welrovel.app.ui.screens.LockPreviewScreen
import com.welrovel.app.ui.screens.ParentCenterScreen
import com.welrovel.app.ui.screens.ParentGateScreen
import com.welrovel.app.ui.screens.PermissionScreen
import com.welrovel.app.ui.screens.PinSetupScreen
import com.welrovel.app.ui.screens.ProtectionScreen
import com.welrovel.app.ui.screens.RemoteSetupScreen
import com.welrovel.app.ui.screens.ReportScreen
import com.welrovel.app.ui.screens.RewardsHistoryScreen
import com.welrovel.app.ui.screens.RewardsScreen
import com.welrovel.app.ui.screens.RulesScreen
import com.welrovel.app.ui.screens.SettingsScreen
import com.welrovel.app.ui.screens.TimeSetupScreen
import com.welrovel.app.ui.screens.VoiceRecordScreen
import com.welrovel.app.ui.screens.VoiceSlotsScreen
import com.welrovel.app.ui.screens.WelcomeScreen
import com.welrovel.app.ui.theme.WelroVelTheme
import com.welrovel.app.util.HardeningManager

/** 整个 App 的界面根:把导航状态机和各页面拼起来。 */
@Composable
fun WelroVelApp(viewModel: AppViewModel, settings: AppSettings) {
    // Everything, including the loading screen and the update dialog, sits inside the theme, so
    // changing settings.themeMode recomposes from here down.
    WelroVelTheme(settings.themeMode) {
        // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so a
        // screen change made in the background shows up when the UI returns.
        val screen by viewModel.screen.collectAsStateWithLifecycle()
        // Time state is read from the global TimeEngine object, not from the view model, so every
        // page that takes timeState sees the same snapshot.
        val timeState by TimeEngine.state.collectAsStateWithLifecycle()
        val appUpdate by viewModel.appUpdate.collectAsStateWithLifecycle()
        val updateProgress by viewModel.updateProgress.collectAsStateWithLifecycle()
        // Captured here because LocalContext can only be read during composition; the Advanced and
        // Hardening branches below use it.
        val context = LocalContext.current

        // 主题或语言变化时同步设置
        LaunchedEffect(settings.themeMode, settings.language) { updateAnalyticsContext(settings) }

        // 每次切换页面时执行一次
        LaunchedEffect(screen) { trackScreen(screen) }

        // 系统返回键:子页面回到上一级;首页和欢迎页交给系统处理
        val hasBackTarget = screen != null && screen != Screen.Home && screen != Screen.Welcome
        // Screens missing from the when fall to else, for example HardeningLock. The handler is
        // still enabled for them, so the press is consumed and nothing happens. Only null, Home
        // and Welcome let the system handle back.
        BackHandler(enabled = hasBackTarget) {
            // Read when back is pressed, so the Settings branch follows the current onboarding
            // state.
            val onboardingDone = settings.onboardingDone
            when (screen) {
                // During onboarding, back walks the chain in reverse: Permissions to PinSetup,
                // PinSetup to Welcome, and TimeSetup to Permissions.
                Screen.Permissions -> viewModel.navigate(Screen.PinSetup)
                Screen.PinSetup -> viewModel.navigate(Screen.Welcome)
                Screen.TimeSetup -> viewModel.navigate(Screen.Permissions)
                Screen.RemoteSetup -> viewModel.navigate(Screen.Home)
                Screen.ParentGate -> viewModel.navigate(Screen.Home)
                Screen.PinReset -> viewModel.navigate(Screen.Home)
                Screen.PinChange -> viewModel.navigate(Screen.Settings)
                Screen.ParentCenter -> viewModel.navigate(Screen.Home)
                // Before onboarding is done there is no ParentCenter to return to, so back goes to
                // Welcome. This is the same rule as SettingsScreen's onBack.
                Screen.Settings -> viewModel.navigate(if (onboardingDone) Screen.ParentCenter else Screen.Welcome)
                Screen.SettingsPermissions -> viewModel.navigate(Screen.Settings)
                Screen.AppLimits -> viewModel.navigate(Screen.ParentCenter)
                Screen.Protection -> viewModel.navigate(Screen.ParentCenter)
                Screen.Rules -> viewModel.navigate(Screen.ParentCenter)
                Screen.Rewards -> viewModel.navigate(Screen.ParentCenter)
                Screen.RewardsHistory -> viewModel.navigate(Screen.ParentCenter)
                Screen.Report -> viewModel.navigate(Screen.ParentCenter)
                Screen.LeaveMessage -> viewModel.navigate(Screen.Home)
                Screen.Advanced -> viewModel.navigate(Screen.ParentCenter)
                Screen.Hardening -> viewModel.navigate(Screen.Advanced)
                Screen.VoiceSlots -> viewModel.navigate(Screen.ParentCenter)
                is Screen.VoiceRecord -> viewModel.navigate(Screen.VoiceSlots)
                // PinReset, LockPreview, LeaveMessage, ParentGate and ParentCenter return to Home.
                // Most parent pages return to ParentCenter, and PinChange returns to Settings.
                Screen.LockPreview -> viewModel.navigate(Screen.Home)
                else -> Unit
            }
        }

        // The page and the update dialog share this Box, so the dialog drawn after the when is
        // laid over whichever page is showing.
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {
            // The local copy is needed because screen is a delegated property and cannot be
            // smart-cast. Binding s lets the VoiceRecord branch read s.slot.
            when (val s = screen) {
                // A null screen means the view model has not picked a start screen yet. Back is
                // also disabled in this state.
                null -> LoadingScreen()
                Screen.Welcome -> WelcomeScreen(
                    onNext = { viewModel.navigate(Screen.PinSetup) },
                )
                // PinSetupScreen serves three flows: onboarding here, then PinReset and PinChange.
                // They differ only in their back and done targets and in the override texts. All
                // three submit through setPin.
                Screen.PinSetup -> PinSetupScreen(
                    onBack = { viewModel.navigate(Screen.Welcome) },
                    onDone = { viewModel.navigate(Screen.Permissions) },
                    onSubmit = viewModel::setPin,
                )
                Screen.PinReset -> PinSetupScreen(
                    onBack = { viewModel.navigate(Screen.Home) },
                    onDone = { viewModel.navigate(Screen.Home) },
                    onSubmit = viewModel::setPin,
                    titleOverride = I18n.t("重设家长 PIN"),
                    introOverride = I18n.t("输入新的 6 位 PIN，旧 PIN 立即失效。"),
                )
                Screen.PinChange -> PinSetupScreen(
                    onBack = { viewModel.navigate(Screen.Settings) },
                    onDone = { viewModel.navigate(Screen.Settings) },
                    onSubmit = viewModel::setPin,
                    titleOverride = I18n.t("设置新的家长 PIN"),
                    introOverride = I18n.t("修改后立即生效，请记住新的 6 位 PIN。"),
                )
                // The onboarding variant runs with managedMode false. SettingsPermissions below
                // reuses the same page in managed mode.
                Screen.Permissions -> PermissionScreen(
                    onBack = { viewModel.navigate(Screen.PinSetup) },
                    onDone = { viewModel.navigate(Screen.TimeSetup) },
                    managedMode = false,
                )
                // completeOnboarding decides where onboarding goes next, so no navigate is done here.
                Screen.TimeSetup -> TimeSetupScreen(
                    onBack = { viewModel.navigate(Screen.Permissions) },
                    onDone = viewModel::completeOnboarding,
                )
                // There is no back action here, and the back handler sends RemoteSetup to Home.
                Screen.RemoteSetup -> RemoteSetupScreen(
                    onDone = viewModel::finishRemoteSetup,
                )
                // The from-lock flag is cleared before opening the gate, so a flag left over from
                // a lock-screen entry does not change where a successful PIN check leads.
                Screen.Home -> HomeScreen(
                    settings = settings,
                    timeState = timeState,
                    onParent = { viewModel.setFromLock(false); viewModel.navigate(Screen.ParentGate) },
                    onLockPreview = { viewModel.navigate(Screen.LockPreview) },
                    onLeaveMessage = { viewModel.navigate(Screen.LeaveMessage) },
                )
                // Both unlock paths mark the entry as from the lock screen and differ only in the
                // unlock-only flag. The flags must be set before navigate, because ParentGate's
                // onSuccess reads them.
                Screen.LockPreview -> LockPreviewScreen(
                    settings = settings,
                    onBack = { viewModel.navigate(Screen.Home) },
                    // 从锁屏预览进入家长验证,标记为来自锁屏
                    onParentUnlock = { viewModel.setFromLock(true); viewModel.setUnlockOnly(false); viewModel.navigate(Screen.ParentGate) },
                    onUnlockOnly = { viewModel.setFromLock(true); viewModel.setUnlockOnly(true); viewModel.navigate(Screen.ParentGate) },
                    onLeaveMessage = { viewModel.navigate(Screen.LeaveMessage) },
                )
                // The branches are checked in order. If consumeUnlockOnly returns true, the
                // session is unlocked and consumeClearTamper is not called on that success. If
                // consumeClearTamper returns true, tamper is cleared and the app returns to Home.
                // Otherwise the from-lock flag is consumed and the parent center opens.
                Screen.ParentGate -> ParentGateScreen(
                    settings = settings,
                    onBack = { viewModel.navigate(Screen.Home) },
                    onSuccess = {
                        if (viewModel.consumeUnlockOnly()) { viewModel.unlockSessionFromLock(); viewModel.navigate(Screen.Home) }
                        else if (viewModel.consumeClearTamper()) { viewModel.clearTamperFromLock(); viewModel.navigate(Screen.Home) }
                        else { viewModel.consumeFromLock(); viewModel.navigate(Screen.ParentCenter) }
                    },
                    onForgot = { viewModel.navigate(Screen.PinReset) },
                    onVerify = viewModel::verifyPin,
                    onReset = viewModel::verifyRecoveryCode,
                )
                // Emergency lock only navigates to Home, and the rewards entry opens
                // RewardsHistory rather than Rewards.
                Screen.ParentCenter -> ParentCenterScreen(
                    settings = settings,
                    ts = timeState,
                    onEmergencyLock = { viewModel.navigate(Screen.Home) },
                    onGoSettings = { viewModel.navigate(Screen.Settings) },
                    onGoRules = { viewModel.navigate(Screen.Rules) },
                    onGoAppLimits = { viewModel.navigate(Screen.AppLimits) },
                    onGoReport = { viewModel.navigate(Screen.Report) },
                    onGoProtection = { viewModel.navigate(Screen.Protection) },
                    onGoRewards = { viewModel.navigate(Screen.RewardsHistory) },
                    onGoVoiceSlots = { viewModel.navigate(Screen.VoiceSlots) },
                    onGoAdvanced = { viewModel.navigate(Screen.Advanced) },
                )
                Screen.Advanced -> {
                    // Checked again on each recomposition of this branch, so the flag reflects
                    // device-owner status at the time the page is drawn.
                    val isDeviceOwner = HardeningManager.isDeviceOwner(context)
                    AdvancedScreen(
                        hardeningActive = isDeviceOwner,
                        onBack = { viewModel.navigate(Screen.ParentCenter) },
                        onHardening = { viewModel.navigate(Screen.Hardening) },
                    )
                }
                // onToggle changes the stored hardening setting, while onExit asks the view model
                // to leave hardening and reports the outcome in a callback.
                Screen.Hardening -> HardeningScreen(
                    settings = settings,
                    onBack = { viewModel.navigate(Screen.Advanced) },
                    onToggle = viewModel::setHardeningEnabled,
                    onExit = {
                        val app = context.applicationContext
                        viewModel.exitHardening { ok ->
                            val msg = if (ok) I18n.t("已退出加固模式")
                                else I18n.t("退出失败，请通过 ADB 移除 Device Owner")
                            // The application context was taken before the call, so the toast does
                            // not rely on the screen's context when the callback runs later.
                            Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
                            // The app returns to Advanced whether or not exit succeeded. Only the
                            // toast text differs.
                            viewModel.navigate(Screen.Advanced)
                        }
                    },
                )
                // The flag setup is the same as in LockPreview, but no back target is defined for
                // this screen.
                Screen.HardeningLock -> HardeningLockScreen(
                    settings = settings,
                    timeState = timeState,
                    onUnlockOnly = {
                        viewModel.setFromLock(true); viewModel.setUnlockOnly(true)
                        viewModel.navigate(Screen.ParentGate)
                    },
                    onParentUnlock = {
                        viewModel.setFromLock(true); viewModel.setUnlockOnly(false)
                        viewModel.navigate(Screen.ParentGate)
                    },
                    onLeaveMessage = { viewModel.navigate(Screen.LeaveMessage) },
                )
                // Permission repair opens the managed SettingsPermissions page. After that, back
                // and done lead to Settings, not to Protection.
                Screen.Protection -> ProtectionScreen(
                    settings = settings,
                    ts = timeState,
                    onBack = { viewModel.navigate(Screen.ParentCenter) },
                    onFixPermissions = { viewModel.navigate(Screen.SettingsPermissions) },
                )
                // Back returns to ParentCenter, but done jumps straight to Home and leaves the
                // parent area.
                Screen.Rewards -> RewardsScreen(
                    timeState = timeState,
                    onBack = { viewModel.navigate(Screen.ParentCenter) },
                    onDone = { viewModel.navigate(Screen.Home) },
                    onHistory = { viewModel.navigate(Screen.RewardsHistory) },
                )
                Screen.RewardsHistory -> RewardsHistoryScreen(
                    timeState = timeState,
                    onBack = { viewModel.navigate(Screen.ParentCenter) },
                    onAdd = { viewModel.navigate(Screen.Rewards) },
                )
                Screen.Report -> ReportScreen(
                    timeState = timeState,
                    onBack = { viewModel.navigate(Screen.ParentCenter) },
                )
                Screen.LeaveMessage -> LeaveMessageScreen(
                    onBack = { viewModel.navigate(Screen.Home) },
                    onSend = viewModel::sendMessageToParent,
                    onSendVoice = viewModel::sendVoiceToParent,
                )
                Screen.AppLimits -> AppLimitsScreen(
                    settings = settings,
                    timeState = timeState,
                    onBack = { viewModel.navigate(Screen.ParentCenter) },
                    onChange = viewModel::updateAppLimits,
                )
                // Each slot opens a VoiceRecord screen that carries the slot value. Back from
                // there always returns to VoiceSlots.
                Screen.VoiceSlots -> VoiceSlotsScreen(
                    settings = settings,
                    onBack = { viewModel.navigate(Screen.ParentCenter) },
                    onOpenSlot = { slot -> viewModel.navigate(Screen.VoiceRecord(slot)) },
                    onPlayWhenSilent = viewModel::setVoicePlayWhenSilent,
                )
                is Screen.VoiceRecord -> VoiceRecordScreen(
                    slot = s.slot,
                    settings = settings,
                    onBack = { viewModel.navigate(Screen.VoiceSlots) },
                )
                // Rules are saved through updateRules before returning to ParentCenter. Back alone
                // discards the edits on this page.
                Screen.Rules -> RulesScreen(
                    settings = settings,
                    onBack = { viewModel.navigate(Screen.ParentCenter) },
                    onSave = { cfg: RuleConfig ->
                        viewModel.updateRules(cfg)
                        viewModel.navigate(Screen.ParentCenter)
                    },
                )
                // onHidden and onUnmanage forward their completion callbacks, so the settings page
                // learns the outcome only after the view model finishes.
                Screen.Settings -> SettingsScreen(
                    settings = settings,
                    onBack = { viewModel.navigate(if (settings.onboardingDone) Screen.ParentCenter else Screen.Welcome) },
                    onTheme = viewModel::setTheme,
                    onLanguage = viewModel::setLanguage,
                    onPinChange = { viewModel.navigate(Screen.PinChange) },
                    onBiometric = viewModel::setBiometric,
                    onRegenerateRecoveryCode = viewModel::regenerateRecoveryCode,
                    onHidden = { hidden, onResult -> viewModel.setHidden(hidden, onResult) },
                    onPermissions = { viewModel.navigate(Screen.SettingsPermissions) },
                    onCheckForUpdates = viewModel::checkForUpdates,
                    onUnmanage = { onDone -> viewModel.unmanage { onDone() } },
                )
                // This managed variant turns off the accessibility requirement, and both back and
                // done return to Settings.
                Screen.SettingsPermissions -> PermissionScreen(
                    onBack = { viewModel.navigate(Screen.Settings) },
                    onDone = { viewModel.navigate(Screen.Settings) },
                    backLabelOverride = I18n.t("返回设置"),
                    managedMode = true,
                    requireAccessibility = false,
                )
            }

            // onDismiss is null only for a forced update while online. A forced update seen
            // offline can still be dismissed, since it cannot be installed anyway.
            appUpdate?.let { info ->
                // 强制更新且在线时不可关闭
                AppUpdateDialog(
                    info = info,
                    progress = updateProgress,
                    onDismiss = if (info.force && !info.offline) null else viewModel::dismissAppUpdate,
                    onInstall = viewModel::installUpdate,
                )
            }
        }
    }
}

/**
 * A centered title shown while the screen is still null.
 */
@Composable
private fun LoadingScreen() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(I18n.t("时间约定"))
    }
}
