/*
 * Holds the management UI's navigation state and carries each UI action through to persisted
 * settings, analytics, remote sync or the update installer. Most actions launch a coroutine in
 * viewModelScope, write through SettingsRepository, log an Analytics event, and then report back
 * through a callback or a StateFlow. The screen flow starts as null. It is filled once from the
 * first settings read at startup, and after that by navigate, by onboarding completion and by the
 * end of remote setup. Three plain Boolean flags carry the lock-overlay context into the
 * parent-verification flow, and the consume methods read each one and reset it. Update state is
 * split across two flows: appUpdate decides whether a prompt is shown, and updateProgress tracks
 * the download and install.
 */
package com.welrovel.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.audio.RecordedVoice
import com.welrovel.app.data.AppLanguage
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.data.ThemeMode
import com.welrovel.app.data.toRuleConfig
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.hidden.HiddenModeManager
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.AppUpdate
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.remote.UpdateInstaller
import com.welrovel.app.service.GuardService
import com.welrovel.app.util.HardeningManager
import com.welrovel.app.util.PermissionUtils
import com.welrovel.app.util.PinGuard
import com.welrovel.app.util.UnmanageHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 管理界面根导航 + 持久设置的读写。 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from the application context. Every persisted read in this class goes through its
     * settings flow, and each read takes only the first emitted value.
     */
    private val repository = SettingsRepository(application)

    /** App 管理界面展示所用的设置快照。 */
    val settings: StateFlow<AppSettings> = repository.settings.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), AppSettings()
    )

    // null = 尚未决定（等首次读盘）。
    private val _screen = MutableStateFlow<Screen?>(null)
    /**
     * Exposed read-only. Only this class assigns _screen, and the startup read fills it only while
     * it is still null, so a navigate call that lands earlier is not overwritten.
     */
    val screen: StateFlow<Screen?> = _screen.asStateFlow()

    /** 当前可用的更新信息；null 表示不显示更新提示。 */
    private val _appUpdate = MutableStateFlow<AppUpdate.Info?>(null)
    /**
     * Null hides the update prompt. The startup check, refreshAppUpdate, checkForUpdates and
     * dismissAppUpdate all write to it.
     */
    val appUpdate: StateFlow<AppUpdate.Info?> = _appUpdate.asStateFlow()

    /**
     * Starts as Idle. installUpdate moves it through the installer's progress states, and
     * dismissAppUpdate puts it back to Idle.
     */
    private val _updateProgress = MutableStateFlow<UpdateInstaller.Progress>(UpdateInstaller.Progress.Idle)
    val updateProgress: StateFlow<UpdateInstaller.Progress> = _updateProgress.asStateFlow()

    // 是否从锁屏覆盖层进入家长验证流程。
    private var fromLockOverlay: Boolean = false

    // 锁屏页“仅解锁本次”专用家长流程：验证成功后只做本次解锁。
    private var unlockOnly: Boolean = false

    // 锁屏页“解除未授权”流程：输入家长密码后清掉篡改锁定并按今天的规则重算。
    private var clearTamper: Boolean = false

    // 启动：异步检查更新；再根据持久化的引导完成标记决定首屏。
    init {
        // This is a forced check at startup. A failure is ignored and leaves appUpdate null, so no
        // prompt appears.
        viewModelScope.launch {
            AppUpdate.check(application, force = true)
                .onSuccess { info -> _appUpdate.value = info }
        }
        viewModelScope.launch {
            // first() suspends until the repository emits once, so the screen stays null until the
            // settings have been read from disk.
            val initial = repository.settings.first()
            // 通知权限已关闭时退出隐藏模式。
            if (initial.hiddenMode && !PermissionUtils.areNotificationsEnabled(application)) {
                // The launcher change is applied before the stored flag is cleared.
                HiddenModeManager.setHidden(application, false)
                repository.setHidden(false)
            }
            // 已完成引导直达首页，否则从欢迎页开始。
            if (_screen.value == null) {
                _screen.value = if (initial.onboardingDone) Screen.Home else Screen.Welcome
            }
        }
    }

    fun navigate(screen: Screen) {
        // The feature name is the lowercased toString() of the screen. Only screens whose string
        // form matches an entry in the set below are logged.
        val feature = screen.toString().lowercase()
        // Navigation happens whether or not anything is logged, and the set is rebuilt on every
        // call.
        if (feature in setOf("rules", "applimits", "voiceslots", "report", "protection", "rewards", "advanced", "settings")) {
            Analytics.log("feature_click", mapOf("feature" to feature))
        }
        _screen.value = screen
    }

    /** 设置 / 修改家长 PIN，并生成新的恢复码。 */
    fun setPin(pin: String, onRecovery: (String) -> Unit) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // The new PIN is stored first, and then PinGuard is reset, the same reset that follows
            // a successful verify.
            repository.setPin(pin)
            PinGuard.reset(app)
            // A fresh recovery code is made and stored on every PIN change, and it is passed to
            // onRecovery so it can be shown.
            val code = PinGuard.newRecoveryCode()
            repository.setRecoveryCode(code)
            // Only the length of the PIN is logged, never its digits.
            Analytics.log("pin_setup_success", mapOf("length" to pin.length))
            onRecovery(code)
        }
    }

    /** 验证家长密码：先过暴力破解冷却闸门；对则通过，错则递增连错计数 / 触发冷却。 */
    internal fun verifyPin(pin: String, onResult: (PinCheck) -> Unit) {
        val app = getApplication<Application>()
        // The cooldown check runs synchronously before any coroutine starts. While the cooldown is
        // active, the PIN is never compared and onResult gets Locked with the remaining seconds
        // straight away.
        val cooldown = PinGuard.lockedSeconds(app)
        if (cooldown > 0) { onResult(PinCheck.Locked(cooldown)); return }
        viewModelScope.launch {
            val current = repository.settings.first()
            // The PIN is checked against the single settings snapshot taken just above.
            if (!repository.verifyPin(pin, current)) {
                // A positive value means this failure started a cooldown, so the result is Locked.
                // Otherwise the result is Wrong, carrying the number of attempts left.
                val lock = PinGuard.recordFailure(app)
                Analytics.log("parent_gate_fail", mapOf("method" to "pin", "locked" to (lock > 0)))
                onResult(if (lock > 0) PinCheck.Locked(lock) else PinCheck.Wrong(PinGuard.attemptsLeft(app)))
            } else {
                PinGuard.reset(app)
                // A stored PIN that needs an upgrade is rewritten from the plain PIN that was just
                // verified, because this is the only point where that value is at hand.
                if (repository.needsPinUpgrade(current)) repository.setPin(pin)
                onResult(PinCheck.Success)
                Analytics.log("parent_gate_success", mapOf("method" to "pin"))
            }
        }
    }

    /** 备用恢复码验证。 */
    fun verifyRecoveryCode(code: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val current = repository.settings.first()
            // The result is the repository's Boolean check against the current settings snapshot.
            onResult(repository.verifyRecoveryCode(code, current))
        }
    }

    fun regenerateRecoveryCode(onCode: (String) -> Unit) {
        viewModelScope.launch {
            // The stored code is replaced, and the new code is passed to onCode.
            val code = PinGuard.newRecoveryCode()
            repository.setRecoveryCode(code)
            Analytics.log("recovery_regenerate", mapOf("result" to "success"))
            onCode(code)
        }
    }

    fun setBiometric(enabled: Boolean) {
        viewModelScope.launch {
            repository.setBiometricEnabled(enabled)
            Analytics.log("biometric_toggle", mapOf("enabled" to enabled))
        }
    }

    /** 解除全部管控。
     *  失败时把异常转成可见反馈，避免协程静默失败后按钮看起来没反应。 */
    fun unmanage(onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                // onDone runs only if unmanage returns without throwing.
                UnmanageHelper.unmanage(getApplication())
                onDone()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the view model still cancels the
                // coroutine instead of showing the error toast.
                throw e
            } catch (e: Exception) {
                // Any other failure becomes a long toast that carries RemoteSync's user-facing
                // message for the exception.
                Toast.makeText(
                    getApplication(),
                    I18n.t("解除管控未完成，请重试：{0}", RemoteSync.userMessage(e)),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /** 标记当前会话来自锁屏覆盖层；取消时一并清除其他锁屏流程标记。 */
    fun setFromLock(value: Boolean) { fromLockOverlay = value; if (!value) { unlockOnly = false; clearTamper = false } }

    /**
     * Set before parent verification starts from the lock screen. It is cleared by
     * setFromLock(false) or by consumeUnlockOnly.
     */
    fun setUnlockOnly(value: Boolean) { unlockOnly = value }

    /**
     * Set before parent verification starts from the lock screen. It is cleared by
     * setFromLock(false) or by consumeClearTamper.
     */
    fun setClearTamper(value: Boolean) { clearTamper = value }

    /** 取出后清零。 */
    fun consumeUnlockOnly(): Boolean { val v = unlockOnly; unlockOnly = false; return v }

    /**
     * Reads and resets the flag in one step, so each time it is set, at most one reader sees it as
     * true.
     */
    fun consumeClearTamper(): Boolean { val v = clearTamper; clearTamper = false; return v }

    /** 取出并清零该标记。 */
    fun consumeFromLock(): Boolean { val v = fromLockOverlay; fromLockOverlay = false; return v }

    /** 锁屏页“仅解锁本次”：授予本次会话解锁。 */
    fun unlockSessionFromLock() {
        // The grant goes straight to TimeEngine, and persisted settings are not touched.
        TimeEngine.grantSessionUnlock()
        Toast.makeText(getApplication(), I18n.t("已解锁：本次亮屏不计时，息屏后重新锁定"), Toast.LENGTH_LONG).show()
    }

    fun clearTamperFromLock() {
        // The lock state is recomputed in TimeEngine, and the toast confirms it afterwards.
        TimeEngine.clearTamperAndReapply()
        Toast.makeText(getApplication(), I18n.t("已按今天的规则重新计算"), Toast.LENGTH_LONG).show()
    }

    fun sendMessageToParent(text: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            // On failure, the exception message is passed on as it is, and it may be null.
            RemoteSync.sendMessage(getApplication(), text)
                .onSuccess { onResult(true, null) }
                .onFailure { onResult(false, it.message) }
        }
    }

    /** 发送一段录好的语音给家长。 */
    fun sendVoiceToParent(voice: RecordedVoice, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            RemoteSync.sendVoiceMessage(getApplication(), voice.file, voice.durationMs, voice.mime)
                .onSuccess { onResult(true, null) }
                .onFailure { onResult(false, it.message) }
        }
    }

    /** 保存规则并标记本地变更。 */
    fun updateRules(config: RuleConfig) {
        viewModelScope.launch {
            // Rules are saved locally and marked as changed before the binding check, so both
            // steps happen even when the device is unbound or the sync fails.
            repository.setRuleConfig(config)
            // App limits are taken from the engine's current settings, because only the rule
            // config changes here.
            RemoteSync.markLocalRulesChanged(getApplication(), config, TimeEngine.currentSettings.appLimits)
            Analytics.log("rules_save_success", mapOf(
                "mode" to config.limitMode.name,
                "weekday_minutes" to config.weekdayLimitMinutes,
                "weekend_minutes" to config.weekendLimitMinutes,
                "sessions_per_day" to config.sessionsPerDay,
                "minutes_per_session" to config.minutesPerSession,
                "bedtime_enabled" to config.bedtimeEnabled,
            ))
            // 已绑定时立即同步；未绑定则只保存本地配置。
            val status = RemoteSync.status(getApplication())
            // An unbound device stops here, after the local save.
            if (!status.claimed) return@launch
            // Sync errors are swallowed, because the local save has already happened.
            runCatching { RemoteSync.syncOnce(getApplication()) }
        }
    }

    fun setTheme(mode: ThemeMode) {
        viewModelScope.launch {
            repository.setTheme(mode)
            Analytics.log("theme_change", mapOf("to_theme" to mode.name))
        }
    }

    fun setLanguage(language: AppLanguage) {
        viewModelScope.launch {
            repository.setLanguage(language)
            Analytics.log("language_change", mapOf("to_language" to language.name))
        }
    }

    fun setVoicePlayWhenSilent(enabled: Boolean) {
        viewModelScope.launch { repository.setVoicePlayWhenSilent(enabled) }
    }

    fun setHardeningEnabled(enabled: Boolean) {
        viewModelScope.launch {
            Analytics.log("hardening_enable_attempt", mapOf("enabled" to enabled))
            repository.setHardeningEnabled(enabled)
            val app = getApplication<Application>()
            // The engine's current settings are copied with the new flag, rather than re-read from
            // the repository.
            val settings = TimeEngine.currentSettings.copy(hardeningEnabled = enabled)
            val state = TimeEngine.state.value
            // The third argument is true only while the device is locked for a reason other than
            // APP_LIMIT. For example, a lock because of an app limit passes false.
            HardeningManager.apply(app, settings, state.locked && state.reason != LockReason.APP_LIMIT)
            Analytics.log("hardening_enable_result", mapOf("enabled" to enabled, "success" to true))
        }
    }

    fun exitHardening(onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The stored flag is cleared only after the device-owner exit succeeds. On failure the
            // setting stays on and onResult gets false.
            val result = HardeningManager.exitDeviceOwner(getApplication())
            Analytics.log("hardening_disable", mapOf("success" to result.isSuccess))
            result
                .onSuccess {
                    repository.setHardeningEnabled(false)
                    onResult(true)
                }
                .onFailure { onResult(false) }
        }
    }

    /** 单个 App 限额：已绑定立即同步上报，未绑定仅本地保存。 */
    fun updateAppLimits(limits: Map<String, Int>) {
        viewModelScope.launch {
            repository.setAppLimits(limits)
            // This mirrors updateRules: the rule config comes from the engine's current settings,
            // and the new limits are passed as given.
            RemoteSync.markLocalRulesChanged(getApplication(), TimeEngine.currentSettings.toRuleConfig(), limits)
            val status = RemoteSync.status(getApplication())
            if (!status.claimed) return@launch
            runCatching { RemoteSync.syncOnce(getApplication()) }
        }
    }

    /** 开启/关闭隐藏桌面模式，返回是否生效。 */
    fun setHidden(hidden: Boolean, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The stored flag changes only when the launcher change reports success, so a failed
            // toggle leaves the setting as it was.
            val ok = HiddenModeManager.setHidden(getApplication(), hidden)
            if (ok) repository.setHidden(hidden)
            Analytics.log("hidden_mode_toggle", mapOf("enabled" to hidden, "result" to ok))
            onResult(ok)
        }
    }

    /** 首次设置完成：写入规则、关闭引导、启动守护服务，进入远程设置页。 */
    fun completeOnboarding(config: RuleConfig) {
        viewModelScope.launch {
            repository.setRuleConfig(config)
            // No per-app limits exist yet at onboarding, so an empty map is recorded.
            RemoteSync.markLocalRulesChanged(getApplication(), config, emptyMap())
            repository.setOnboardingDone(true)
            val app = getApplication<Application>()
            // The service's stopped mark is cleared before start is called.
            GuardService.setStopped(app, false)
            GuardService.start(app)
            Analytics.log("time_setup_success", mapOf("mode" to config.limitMode.name))
            Analytics.log("onboarding_complete", mapOf(
                "mode" to config.limitMode.name,
                "weekday_minutes" to config.weekdayLimitMinutes,
                "weekend_minutes" to config.weekendLimitMinutes,
            ))
            // Navigation happens last, after the rules are saved and the service has been started.
            _screen.value = Screen.RemoteSetup
        }
    }

    /** 远程设置步骤结束，进入首页。 */
    fun finishRemoteSetup() { _screen.value = Screen.Home }

    /** 关闭更新提示并重置下载进度。 */
    fun dismissAppUpdate() {
        // Clearing the info hides the prompt, and resetting the progress keeps a stale Failed
        // state from showing on the next prompt.
        _appUpdate.value = null
        _updateProgress.value = UpdateInstaller.Progress.Idle
    }

    /**
     * 打开 Play 商店的应用详情页。
     * 商店应用不可用时回退到网页版详情页。
     */
    private fun openPlayStore() {
        val app = getApplication<Application>()
        // The market: scheme is tried first. If startActivity throws, the https page is tried, and
        // a second failure is ignored. NEW_TASK is required because the activity is started from
        // the application context.
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=${app.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { app.startActivity(marketIntent) }.onFailure {
            runCatching {
                app.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    /**
     * 下载、校验更新包并唤起系统安装器；下载或校验进行中时不重复启动。
     */
    fun installUpdate() {
        // Returns when there is nothing to install or while a download or verification is already
        // running. A Failed or Idle state allows a retry.
        val info = _appUpdate.value ?: return
        if (_updateProgress.value is UpdateInstaller.Progress.Downloading ||
            _updateProgress.value is UpdateInstaller.Progress.Verifying) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            Analytics.log("update_download_start", mapOf(
                "from_version" to "0.2.35",
                "to_version" to info.latestVersionName,
            ))
            // Set before the call so the UI shows an indeterminate download at once. After that,
            // values come from the installer's progress callback.
            _updateProgress.value = UpdateInstaller.Progress.Downloading(null)
            UpdateInstaller.downloadAndVerify(app, info) { progress ->
                _updateProgress.value = progress
            }.onSuccess { apk ->
                Analytics.log("update_download_success", mapOf("to_version" to info.latestVersionName))
                // Launching the installer is separate from downloading. If it fails, the state
                // becomes Failed with a fallback message when the exception has none.
                UpdateInstaller.install(app, apk).onSuccess {
                    Analytics.log("update_install_launch", mapOf("to_version" to info.latestVersionName))
                }.onFailure {
                    Analytics.log("update_download_fail", mapOf("stage" to "install"))
                    _updateProgress.value = UpdateInstaller.Progress.Failed(
                        it.message ?: I18n.t("无法启动安装器，请允许安装未知应用后重试")
                    )
                }
                // If the installer launched, the state is not Failed and goes back to Idle. If the
                // launch failed, the Failed state set just above stays visible.
                if (_updateProgress.value !is UpdateInstaller.Progress.Failed) {
                    _updateProgress.value = UpdateInstaller.Progress.Idle
                }
            }.onFailure {
                Analytics.log("update_download_fail", mapOf("stage" to "download"))
                // On a download or verification failure, the state becomes Failed, and install is
                // never called.
                _updateProgress.value = UpdateInstaller.Progress.Failed(
                    it.message ?: I18n.t("下载失败，请稍后重试")
                )
            }
        }
    }

    fun refreshAppUpdate() {
        viewModelScope.launch {
            // This is a non-forced check. A success with null info clears any prompt already
            // shown, and a failure changes nothing.
            AppUpdate.check(getApplication(), force = false)
                .onSuccess { info -> _appUpdate.value = info }
        }
    }

    /** 手动检查更新，并以提示告知检查结果。 */
    fun checkForUpdates() {
        viewModelScope.launch {
            // Forced, with no offline fallback; unlike the startup check, both outcomes
            // show feedback.
            AppUpdate.check(getApplication(), force = true, noOfflineFallback = true)
                .onSuccess { info ->
                    if (info != null) {
                        Analytics.log("update_check_manual", mapOf("result" to "available", "latest_version" to info.latestVersionName))
                        Analytics.log("update_available_view", mapOf(
                            "current_version" to "0.2.35",
                            "latest_version" to info.latestVersionName,
                            "force" to info.force,
                        ))
                        _appUpdate.value = info
                    } else {
                        // A successful check with no newer version also clears any earlier prompt
                        // before the toast is shown.
                        _appUpdate.value = null
                        Analytics.log("update_check_manual", mapOf("result" to "latest"))
                        Toast.makeText(getApplication(), I18n.t("已是最新版本"), Toast.LENGTH_SHORT).show()
                    }
                }
                .onFailure {
                    Analytics.log("update_check_manual", mapOf("result" to "fail"))
                    // A failed check leaves appUpdate unchanged and only shows the network toast.
                    Toast.makeText(getApplication(), I18n.t("检查更新失败，请检查网络"), Toast.LENGTH_SHORT).show()
                }
        }
    }
}
