/*
 * Keeps a full-screen lock overlay in step with the TimeState that TimeEngine emits and, while
 * locked, sends the user back to the home screen when other apps, the package installer or system
 * screens come to the front. State arrives in two ways: the collector started in
 * onServiceConnected stores each state in lastState and updates the overlay at once, and a
 * one-second refresh loop replays lastState through the overlay, installer and foreground checks.
 * Accessibility events record the foreground package for ForegroundAppTracker and run the same
 * guards between ticks. All mutable fields are touched on the main looper, and a static instance
 * lets showRemoteMessage reach the running service.
 */
package com.welrovel.app.service

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast

import com.welrovel.app.MainActivity
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.engine.ForegroundAppTracker
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.overlay.LockOverlayView
import com.welrovel.app.ui.overlay.LockSurface
import com.welrovel.app.ui.overlay.MessageOverlay
import com.welrovel.app.util.DeviceAdminHelper
import com.welrovel.app.util.EmergencyAccess
import com.welrovel.app.util.LockAudioSilencer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * 核心执行体：显示/隐藏锁定画面、拦截导航到其他应用。
 */
class WelroVelAccessibilityService : AccessibilityService() {

    /**
     * Main.immediate keeps collection on the main thread, and SupervisorJob stops a failed child
     * from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Insertion-ordered views handed to the WindowManager; createOverlay is reached only when none
     * of them is attached, and removeOverlay empties the set.
     */
    private val overlays = linkedSetOf<LockOverlayView>()
    private var collectorJob: Job? = null
    private var windowManager: WindowManager? = null
    /**
     * True from the first shown frame until the teardown branch of updateOverlay; it separates the
     * first lock (silence, toast, go home) from the rebinds that follow every second.
     */
    private var overlayShown = false
    /**
     * Reason whose voice cue was last scheduled; it is cleared only when a state with no reason
     * arrives, so each reason's cue plays once per lock.
     */
    private var playedReason: LockReason? = null
    // 最近一次收到的状态
    private var lastState: TimeState? = null
    // 上次兜底锁屏的时间
    private var lastLockNowAt = 0L
    // 仅当本轮自己压制了音频时才解除
    private var audioSilenced = false
    /**
     * App whose window last triggered a media pause, so repeated window events from that same app
     * do not pause again; it is cleared when the audio is released.
     */
    private var pausedPackage: String? = null
	/**
	 * Time of the last failed addView; updateOverlay does not call createOverlay again for 5
	 * seconds after it.
	 */
	private var lastAddFailureAt = 0L

    // 回到桌面的节流时间
    private var lastLockHomeAt = 0L

    // 安装器拦截提示的节流时间
    private var lastInstallerBlockAt = 0L

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A separate handler, so clearing pending voice cues with removeCallbacksAndMessages(null)
     * leaves the refresh loop running.
     */
    private val voiceHandler = Handler(Looper.getMainLooper())

    /**
     * Resolved once on first use; if no home activity resolves it stays null and the comparisons
     * against it never match.
     */
    private val homePackage: String? by lazy {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        @Suppress("DEPRECATION")
        packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
    }

    // 每秒重新检查锁定画面、安装器与前台应用
    private val refreshLoop = object : Runnable {
        // Each check runs in its own runCatching, so one throwing does not skip the others or stop
        // the repost below.
        override fun run() {
            lastState?.let {
                runCatching { updateOverlay(it) }
                runCatching { blockInstallerIfNeeded(it) }
                runCatching { enforceForegroundLock(it) }
            }
            // Reposts itself every 1000 ms, even before any state has arrived, until onDestroy
            // removes it.
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        TimeEngine.start(this)
        // A reconnect cancels the previous collector, so only one collector writes lastState.
        collectorJob?.cancel()
        // 出错只记日志，单次更新失败不影响后续状态
        collectorJob = scope.launch {
            TimeEngine.state
                .catch { t -> Log.e(TAG, "state collector failed", t) }
                .collect { state ->
                    lastState = state
                    runCatching { updateOverlay(state) }
                        .onFailure { Log.e(TAG, "updateOverlay failed", it) }
                }
        }
        // Removing before posting keeps a second onServiceConnected from starting two loops.
        handler.removeCallbacks(refreshLoop)
        handler.post(refreshLoop)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val e = event ?: return
        val pkg = e.packageName?.toString() ?: return
        // This app's own windows are left out, so the tracker keeps the last other app in front.
        if (pkg != packageName) ForegroundAppTracker.currentPackage = pkg
        val state = lastState ?: return
        if (!state.locked) return

        // 锁定时切到其他应用，暂停其媒体播放
        if (e.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            !state.appForeground && pkg != packageName && pkg != pausedPackage
        ) {
            // Example: events from app A, then A again, pause once; a later event from app B
            // pauses again.
            pausedPackage = pkg
            // Marks that this service silenced audio, so the teardown branch of updateOverlay
            // releases it when the lock ends.
            audioSilenced = true
            LockAudioSilencer.pauseForLock(this)
        }

        // 锁定（非单应用限时）时，切到系统界面以外的其他应用就回到桌面
        val isActivityWindow = e.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            state.reason != null &&
            state.reason !== LockReason.APP_LIMIT &&
            !state.appForeground &&
            pkg != packageName &&
            pkg != homePackage &&
            pkg != "com.android.systemui" &&
            pkg != "com.android.settings"

        // The 1200 ms throttle is shared with enforceForegroundLock: events at 1000 and 1800 ms
        // send home once; one at 2300 ms (1300 ms later) sends home again.
        if (isActivityWindow) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastLockHomeAt > 1200L) {
                lastLockHomeAt = now
                performGlobalAction(GLOBAL_ACTION_HOME)
            }
        }

        // A missing class name becomes an empty string, so the uninstall match below fails.
        val cls = e.className?.toString() ?: ""
        val isInstallerPackage = pkg in packageInstallerPackages
        val isInstallerUi = cls.contains("uninstall", ignoreCase = true)
        val throughInstall = EmergencyAccess.installWindowActive(this)
        // This check comes before the appForeground return, so installer and uninstall windows are
        // blocked while locked even when this app is in front; the return skips the system UI
        // handling.
        if ((isInstallerPackage || isInstallerUi) && !throughInstall) {
            blockInstaller(pkg)
            return
        }

        if (state.appForeground) return
        if (pkg == "com.android.systemui") {
            // The notification-shade dismiss action exists only from Android S; older versions
            // fall back to Back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE)
            } else {
                performGlobalAction(GLOBAL_ACTION_BACK)
            }
        } else if (pkg == "com.android.settings") {
            // 设置页直接返回
            performGlobalAction(GLOBAL_ACTION_BACK)
        }
    }

    /**
     * Home is sent on every call; only the log, toast and analytics event are limited to one per
     * 2500 ms.
     */
    private fun blockInstaller(pkg: String) {
        performGlobalAction(GLOBAL_ACTION_HOME)
        val now = SystemClock.elapsedRealtime()
        if (now - lastInstallerBlockAt < 2500L) return
        lastInstallerBlockAt = now
        Log.d(TAG, "installer blocked while locked: $pkg")
        Toast.makeText(
            this,
            I18n.t("锁定期间不能安装或卸载应用"),
            Toast.LENGTH_SHORT,
        ).show()
        Analytics.log("installer_blocked", mapOf("screen" to "installer"))
    }

    private fun updateOverlay(state: TimeState) {
        val pm = getSystemService(PowerManager::class.java)
        val km = getSystemService(KeyguardManager::class.java)
        // 仅在亮屏且未处于系统锁屏时显示锁定画面
        // The overlay is wanted only while locked, with this app not in front, the screen
        // interactive and the keyguard not locked.
        val overlayWanted = state.locked && !state.appForeground &&
            pm.isInteractive && !km.isKeyguardLocked

        // 通话中、紧急应用或安装流程中的应用不受锁定画面遮挡
        val fgPkg = ForegroundAppTracker.currentPackage
            ?: EmergencyAccess.currentForegroundPackage(this)
        // Install flows are exempt only when the install window is open and the foreground app is
        // an install-flow app.
        val installFlowActive =
            EmergencyAccess.installWindowActive(this) &&
                EmergencyAccess.isInstallFlowApp(fgPkg)
        val notExempt = !EmergencyAccess.isCallActive(this) &&
            !EmergencyAccess.isEmergencyApp(this, fgPkg) &&
            !installFlowActive

        if (overlayWanted && notExempt) {
            // Computed before overlayShown is set, so the block below runs once per lock period.
            val firstLock = !overlayShown
            overlayShown = true
            if (firstLock) {
                audioSilenced = true
                LockAudioSilencer.pauseForLock(this)
                if (state.reason === LockReason.APP_LIMIT) {
                    Toast.makeText(this, I18n.t("这个应用的时间用完啦，去玩点别的吧"),
                        Toast.LENGTH_SHORT).show()
                }
                // 刚锁定时回到桌面
                runCatching { performGlobalAction(GLOBAL_ACTION_HOME) }
            }
            // 添加失败后 5 秒内不再重试
            val over = overlays.firstOrNull { it.isAttachedToWindow }
                ?: if (SystemClock.elapsedRealtime() - lastAddFailureAt < 5_000L) null else createOverlay()
            if (over == null) return
            // Rebinds on every pass, so the overlay always shows the latest state.
            over.bind(state)
            LockAudioSilencer.pauseForLock(this, false)
            maybePlayVoice(state.reason)
        } else {
            // Keeps playedReason while a reason is still set, so a lock hidden by an exemption
            // does not replay its cue when it reappears.
            if (state.reason == null) playedReason = null
            if (overlayShown) {
                overlayShown = false
                voiceHandler.removeCallbacksAndMessages(null)
                VoicePlayer.stopCue()
            }
            // 解除锁定时恢复之前自己压制的音频
            if (audioSilenced) {
                audioSilenced = false
                pausedPackage = null
                LockAudioSilencer.release(this)
            }
            // Runs on every unlocked pass; with an empty set it does nothing.
            removeOverlay()
        }
    }

    /**
     * 前台守卫：锁定期间前台为其他应用时回到桌面。
     */
	private fun enforceForegroundLock(state: TimeState) {
		// Mirrors the event-side home rule for the one-second loop, catching apps that reached the
		// front without a matching window event.
		if (!state.locked || state.appForeground || state.reason == null ||
			state.reason === LockReason.APP_LIMIT
		) {
            return
        }
        if (EmergencyAccess.isCallActive(this)) return
        // With no foreground package from either source, nothing is done.
        val fg = ForegroundAppTracker.currentPackage
            ?: EmergencyAccess.currentForegroundPackage(this)
            ?: return
        if (fg == packageName || fg == homePackage || fg == "com.android.systemui" ||
			fg == "com.android.settings"
        ) {
            return
        }

        // 紧急应用放行
		if (EmergencyAccess.isEmergencyApp(this, fg)) return

        val now = SystemClock.elapsedRealtime()
        // Same timestamp as onAccessibilityEvent, so the two paths never send home more than once
        // per 1200 ms between them.
        if (now - lastLockHomeAt < 1200L) return
        lastLockHomeAt = now
        Log.d(TAG, "lock foreground app: $fg reason=${state.reason}")
        performGlobalAction(GLOBAL_ACTION_HOME)
    }

    private fun blockInstallerIfNeeded(state: TimeState) {
        if (!state.locked || state.appForeground) return
        if (EmergencyAccess.installWindowActive(this)) return
        // Uses only EmergencyAccess's foreground package and the package list; window class names
        // are not checked here.
        val fg = EmergencyAccess.currentForegroundPackage(this) ?: return
        if (fg in packageInstallerPackages) blockInstaller(fg)
    }

    /**
     * The cue plays 500 ms later; if the overlay is gone by then the cue is skipped, yet
     * playedReason stays set, so it is not retried for that reason.
     */
    private fun maybePlayVoice(reason: LockReason?) {
        if (reason == null || reason == playedReason) return
        playedReason = reason
        // 延迟播放，锁定画面已撤下则跳过
        voiceHandler.postDelayed({
            if (!overlayShown) return@postDelayed
            VoicePlayer.playLockCue(this, reason, TimeEngine.currentSettings.voicePlayWhenSilent, 2)
        }, 500L)
    }

    /**
     * Plays straight away and ignores playedReason, so the overlay's replay button always plays.
     */
    private fun replayVoice() {
        VoicePlayer.playLockCue(this, lastState?.reason, TimeEngine.currentSettings.voicePlayWhenSilent)
    }

    private fun createOverlay(): LockOverlayView? {
        // Returns null before onServiceConnected has set windowManager.
        val wm = windowManager ?: return null
        val over = LockOverlayView(this)
        // The three unlock buttons map to openParentGate(false), (true) and (false, true).
        over.onUnlock = { openParentGate(false) }
        over.onUnlockOnly = { openParentGate(true) }
        over.onUnlockToday = { openParentGate(false, true) }
        over.onLeaveMessage = { openLeaveMessage() }
        over.onReplay = { replayVoice() }
        over.onLeave = { performGlobalAction(GLOBAL_ACTION_HOME) }
        over.onEmergency = {
            // 开启紧急窗口后打开拨号界面
            EmergencyAccess.beginEmergencyWindow(this)
            val failed = runCatching {
                startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isFailure
            if (failed) {
                Toast.makeText(this, I18n.t("当前设备没有拨号应用"), Toast.LENGTH_SHORT).show()
            }
        }
        // With the overlay permission an application overlay is used; otherwise an accessibility
        // overlay, which also gets FLAG_NOT_FOCUSABLE below.
        val useOverlay = Settings.canDrawOverlays(this)
        val type = if (useOverlay) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        @Suppress("DEPRECATION")
        val baseFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        // 无悬浮窗权限时使用无障碍叠加层，且不获取焦点
        val flags = if (useOverlay) {
            baseFlags
        } else {
            baseFlags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            type,
            flags,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // SHORT_EDGES lets the overlay draw into the display cutout area.
            layoutInDisplayCutoutMode = WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
		return runCatching {
			Log.d(TAG, "add overlay type=$type overlayPermission=$useOverlay")
			// Immersive flags are applied before adding and again once the view is attached.
			over.applyImmersive()
			wm.addView(over, params)
			over.post { over.applyImmersive() }
			// The view is tracked only after addView succeeds, so a failed add leaves overlays and
			// LockSurface unchanged.
			overlays += over
			LockSurface.register(over)
			over
		}.onFailure {
			Log.e(TAG, "add overlay failed type=$type overlayPermission=$useOverlay", it)
			lastAddFailureAt = SystemClock.elapsedRealtime()
			// 锁定画面无法显示时直接锁屏兜底，每分钟最多一次
            if (SystemClock.elapsedRealtime() - lastLockNowAt > 60_000L) {
                lastLockNowAt = SystemClock.elapsedRealtime()
                Toast.makeText(this, I18n.t("锁定页无法显示：请允许「显示在其他应用的上层」"),
                    Toast.LENGTH_LONG).show()
                DeviceAdminHelper.lockNow(this)
            }
        }.getOrNull()
    }

    /**
     * MainActivity reads these extras; SINGLE_TOP with CLEAR_TOP reuses a running instance instead
     * of stacking a new one.
     */
    private fun openParentGate(unlockOnly: Boolean, clearTamper: Boolean = false) {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            putExtra("open_parent_gate", true)
            putExtra("from_lock", true)
            putExtra("unlock_only", unlockOnly)
            putExtra("clear_tamper", clearTamper)
        }
        startActivity(intent)
    }

    private fun openLeaveMessage() {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            putExtra("leave_message", true)
        }
        startActivity(intent)
    }

    private fun removeOverlay() {
        val wm = windowManager
        // Iterates over a copy; a failed removal is logged and the set is still cleared.
        overlays.toList().forEach { over ->
            LockSurface.unregister(over)
            runCatching { wm?.removeViewImmediate(over) }
                .onFailure { Log.w(TAG, "remove overlay failed", it) }
        }
        overlays.clear()
    }

    /**
     * Rebuilds only when overlays existed; updateOverlay then creates a fresh one, since none is
     * attached, and with no lastState the overlay stays removed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 配置变化时重建锁定画面
        if (overlays.isNotEmpty()) {
            removeOverlay()
            val state = lastState ?: return
            runCatching { updateOverlay(state) }
        }
    }

    override fun onInterrupt() {
        // overlayShown stays true, so the next refresh tick recreates the overlay without
        // repeating the first-lock actions.
        removeOverlay()
    }

    override fun onDestroy() {
        // Cleared only if it still points here, so a newer instance is not dropped.
        if (instance === this) instance = null
        handler.removeCallbacks(refreshLoop)
        handler.removeCallbacksAndMessages(null)
        voiceHandler.removeCallbacksAndMessages(null)
        VoicePlayer.stopCue()
        LockAudioSilencer.release(this)
        MessageOverlay.dismiss()
        removeOverlay()
        collectorJob?.cancel()
        // The scope is cancelled last, after every overlay, cue and audio hold has been released.
        scope.cancel()
        super.onDestroy()
    }

    private fun showMessageInternal(text: String, title: String) {
        // The registered lock surface is preferred, then any attached overlay this service owns.
        val lockView = LockSurface.current?.takeIf { it.isAttachedToWindow }
            ?: overlays.firstOrNull { it.isAttachedToWindow }
        Log.d(TAG, "showMessage lockAttached=${lockView != null} overlays=${overlays.size}")
        if (lockView != null) {
            // 已有锁定画面时直接在其上显示留言
            lockView.showMessage(title, text)
            return
        }
        // 否则用服务自带的窗口显示留言
        val wm = windowManager ?: return
        // Window type follows the same overlay-permission rule as createOverlay.
        val type = if (Settings.canDrawOverlays(this)) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        MessageOverlay.showInService(this, text, title, wm, type,
            TimeEngine.currentSettings.themeMode)
    }

    companion object {
        private const val TAG = "TimePromiseA11y"

        /**
         * Volatile because showRemoteMessage may read it from another thread before posting.
         */
        @Volatile private var instance: WelroVelAccessibilityService? = null
        /**
         * Posting to the main looper lets showRemoteMessage be called from any thread.
         */
        private val messageHandler = Handler(Looper.getMainLooper())

        /** 显示家长留言：优先显示在锁定画面上，否则弹出独立窗口。 */
        fun showRemoteMessage(
            context: Context,
            text: String,
            title: String = I18n.t("家长留言"),
        ) {
            // The application context is captured for the fallback window, used when no service
            // instance is alive.
            val app = context.applicationContext
            messageHandler.post {
                val lockView = LockSurface.current?.takeIf { it.isAttachedToWindow }
                if (lockView != null) {
                    lockView.showMessage(title, text)
                    return@post
                }
                // Falls back from the service's own window to a standalone MessageOverlay when the
                // service is not running.
                instance?.showMessageInternal(text, title)
                    ?: MessageOverlay.show(app, text, title, TimeEngine.currentSettings.themeMode)
            }
        }

        /**
         * Packages treated as installers; a foreground match while locked is sent home unless the
         * install window is open.
         */
        private val packageInstallerPackages = setOf(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.miui.packageinstaller",
            "com.miui.securitycenter",
            "com.samsung.android.packageinstaller",
            "com.coloros.packageinstaller",
            "com.oppo.packageinstaller",
            "com.vivo.packageinstaller",
            "com.huawei.packageinstaller",
        )
    }
}

/**
 * Sticky immersive mode hides the status and navigation bars, and they slide back out of view
 * after a swipe.
 */
@Suppress("DEPRECATION")
fun View.applyImmersive() {
    systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
}
