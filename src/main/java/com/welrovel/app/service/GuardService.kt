/*
 * Runs as a long-lived foreground service that turns each emission of TimeEngine.state into a
 * refreshed ongoing notification, low-time reminders, a full-screen fallback lock window and
 * device-owner hardening, handled in that order on the main thread. Two more loops in the same
 * coroutine scope check accessibility every 30 seconds and look for an app update every 15
 * minutes. All mutable fields are touched only from coroutines on Dispatchers.Main.immediate or
 * from lifecycle callbacks, so they share one thread without locking. The companion's persisted
 * stop flag controls both starting the service and keeping it alive.
 */
package com.welrovel.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welrovel.app.MainActivity
import com.welrovel.app.R
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.LimitMode
import com.welrovel.app.engine.ForegroundAppTracker
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.AppUpdate
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.remote.UpdateInstallReceiver
import com.welrovel.app.remote.UpdateInstaller
import com.welrovel.app.ui.overlay.LockOverlayView
import com.welrovel.app.ui.overlay.LockSurface
import com.welrovel.app.util.EmergencyAccess
import com.welrovel.app.util.HardeningManager
import com.welrovel.app.util.LockAudioSilencer
import com.welrovel.app.util.PermissionUtils
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 前台守护服务：时间引擎 / 权限巡检 / 提醒通知 / 叠加遮罩 / 系统自更新 / 硬化守护。
 */
class GuardService : Service() {

    /**
     * Binding is not supported; the service is driven only through start intents, so onCreate and
     * onStartCommand are its entry points.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * SupervisorJob keeps the three launched coroutines independent of one another, and
     * Main.immediate keeps every handler on the main thread, which the WindowManager and overlay
     * calls need. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var windowManager: WindowManager? = null

    /** 无障碍未开启时的兜底遮罩。 */
    private var fallbackOverlay: LockOverlayView? = null
    /**
     * The last reminder level posted, either 3 or 1 minutes, or 0 after a reset; maybePostReminder
     * compares against it so that each level fires once per countdown.
     */
    private var lastReminderThreshold = 0
    /**
     * True while the accessibility warning is showing, so that it is posted once per loss and
     * cancelled once per recovery rather than on every 30 second check.
     */
    private var watchdogPosted = false
    /**
     * The text of the last foreground notification written; it starts as null, so the first state
     * always posts.
     */
    private var lastNotificationText: String? = null
    private var updateCheckRunning = false
    /**
     * The elapsedRealtime of the last hardening launch of MainActivity, used as a 15 second
     * throttle.
     */
    private var lastHardeningLaunchAt = 0L

    override fun onCreate() {
        super.onCreate()
        // The engine starts before startForeground because buildNotification reads
        // TimeEngine.state.value and currentSettings.
        TimeEngine.start(this)
        RemoteSync.start(this, scope)
        RemoteSync.startSocket(this, scope)
        GuardScheduler.schedule(this)
        GuardAlarmScheduler.schedule(this)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        createChannels()
        // After startForegroundService, the service must call startForeground promptly or the
        // system stops the app; the call is repeated in onStartCommand.
        startForeground(NOTIFICATION_ID, buildNotification(TimeEngine.state.value))

        scope.launch {
            // For every emitted state the four handlers run in this order, all on the main thread.
            TimeEngine.state.collect { state ->
                Log.d(
                    "GuardService",
                    "state locked=${state.locked} fg=${state.appForeground} reason=${state.reason}"
                )
                updateForegroundNotification(state)
                maybePostReminder(state)
                syncFallbackOverlay(state)
                applyHardening(state)
            }
        }
        scope.launch {
            // isActive ends the loop once onDestroy cancels the scope; delay also stops there with
            // a cancellation.
            while (isActive) {
                checkPermissions()
                delay(30_000L)
            }
        }
        scope.launch {
            while (isActive) {
                // The first update check runs immediately on creation, then every 15 minutes.
                checkSelfUpdate()
                delay(15 * 60_000L)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This is repeated on every start so that each startForegroundService call is matched by
        // startForeground, even when the stop flag then makes the service quit.
        startForeground(NOTIFICATION_ID, buildNotification(TimeEngine.state.value))
        // 总开关关闭：服务自行停止，返回 NOT_STICKY 不让系统重启它
        if (isStopped(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // 确保心跳闹钟已挂
        GuardAlarmScheduler.schedule(this)
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // restarts the engine and the loops.
        return START_STICKY
    }

    override fun onDestroy() {
        // Sync stops first, then the window is removed and any paused audio is released, and only
        // then is the scope cancelled. All of this happens in one main-thread call, so no
        // collector can add a new overlay in between.
        RemoteSync.stop()
        removeFallbackOverlay()
        if (fallbackAudioSilenced) {
            fallbackAudioSilenced = false
            LockAudioSilencer.release(this)
        }
        scope.cancel()
        super.onDestroy()
    }

    // ---- 权限巡检 ----
    private fun checkPermissions() {
        // This runs every 30 seconds. Before onboarding, or while accessibility is on, any posted
        // warning is withdrawn; otherwise a persistent high-priority warning that opens
        // accessibility settings is posted once.
        val onboardingDone = TimeEngine.currentSettings.onboardingDone
        // 未完成引导前不要求无障碍
        if (!onboardingDone) {
            cancelWatchdog()
            return
        }
        val granted = PermissionUtils.isAccessibilityEnabled(this)
        if (granted) {
            cancelWatchdog()
            return
        }
        if (watchdogPosted) return
        watchdogPosted = true
        // Request code 1 keeps this PendingIntent separate from contentIntent's code 0, so neither
        // overwrites the other's intent.
        val intent = PendingIntent.getActivity(
            this,
            1,
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, REMINDER_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_guard)
            .setContentTitle(I18n.t("管控已失效"))
            .setContentText(I18n.t("无障碍服务被关闭，点击重新开启"))
            .setContentIntent(intent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .build()
        // notify is wrapped in runCatching so that a refused post does not end the 30 second loop.
        runCatching { NotificationManagerCompat.from(this).notify(WATCHDOG_ID, notification) }
    }

    private fun cancelWatchdog() {
        if (!watchdogPosted) return
        watchdogPosted = false
        runCatching { NotificationManagerCompat.from(this).cancel(WATCHDOG_ID) }
    }

    /** 后台自更新：下载并校验新版；设备所有者静默安装，否则或静默安装失败时发通知让用户确认。 */
    private suspend fun checkSelfUpdate() {
        // The flag stops overlapping runs, and the finally block clears it on every exit,
        // including early returns. The flow is: fetch update info, skip updates at or below 46 or
        // without a URL, skip any already prepared, then download and verify, record the version,
        // and either install silently or notify.
        if (updateCheckRunning) return
        updateCheckRunning = true
        try {
            val info = AppUpdate.check(this, force = false).getOrNull() ?: return
            if (info.latestVersionCode <= 46 || info.downloadUrl.isBlank()) return
            if (info.latestVersionCode <= lastPreparedUpdate) return
            val apk = UpdateInstaller.downloadAndVerify(this, info) { }.getOrNull() ?: return
            // The version is recorded only after a successful download and verification. A failed
            // download is therefore retried on the next cycle, while a prepared version is not
            // fetched again. The value lives only in memory and resets when the service is
            // recreated.
            lastPreparedUpdate = info.latestVersionCode
            if (HardeningManager.isDeviceOwner(this)) {
                // If the silent install fails, this falls back to the same user-confirmed
                // notification that non-owners get.
                UpdateInstaller.installSilently(this, apk).onFailure {
                    postUpdateReadyNotification(info, apk)
                }
            } else {
                // 非设备所有者：由用户点通知确认安装
                postUpdateReadyNotification(info, apk)
            }
        } finally {
            updateCheckRunning = false
        }
    }

    /**
     * The highest version code already downloaded and verified by this service instance; 0 means
     * none.
     */
    private var lastPreparedUpdate = 0

    private fun postUpdateReadyNotification(info: AppUpdate.Info, apk: File) {
        // The broadcast carries the APK's absolute path in the path extra. FLAG_UPDATE_CURRENT
        // replaces the extra of an earlier pending notification with the newest file.
        val intent = PendingIntent.getBroadcast(
            this,
            UPDATE_ID,
            Intent(this, UpdateInstallReceiver::class.java)
                .setAction(UpdateInstallReceiver.ACTION_INSTALL)
                .putExtra("path", apk.absolutePath),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, REMINDER_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_guard)
            .setContentTitle(I18n.t("发现新版本 {0}", info.latestVersionName))
            .setContentText(I18n.t("点此安装更新；更新不会解除锁定"))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .build()
        runCatching { NotificationManagerCompat.from(this).notify(UPDATE_ID, notification) }
    }

    // ---- 硬化守护：锁定态屏控制器 ----
    internal fun applyHardening(state: TimeState) {
        // This runs on every state emission, but only for a device owner. Locks other than
        // APP_LIMIT count as coercive, and only then does HardeningManager.apply receive the
        // appLimits keys. When the lock lifts, it is called again with coercive false and an empty
        // set.
        if (!HardeningManager.isDeviceOwner(this)) return
        val settings = TimeEngine.currentSettings
        // 单个 App 超限引起的锁定不触发整机硬化
        val coercive = state.locked && state.reason != LockReason.APP_LIMIT
        // 强制锁定时传入受限 App 列表，否则为空
        val lockedApps = if (coercive) settings.appLimits.keys else emptySet()
        HardeningManager.apply(this, settings, coercive, lockedApps)
        // MainActivity is brought to the front only when hardening is enabled, the lock is
        // coercive and the app is not already in front. elapsedRealtime is used because changing
        // the wall clock cannot move it. Example: after a launch at 10 s, an emission at 20 s is
        // skipped, and the next launch can happen at 25 s or later.
        if (settings.hardeningEnabled && coercive && !state.appForeground) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastHardeningLaunchAt < 15_000L) return
            lastHardeningLaunchAt = now
            runCatching {
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("hardening_lock", true)
                )
            }.onFailure { Log.w("GuardService", "launch hardening lock failed", it) }
        }
    }

    // ---- 无障碍未开启时的兜底叠加层：防"静默盲区" ----
    private var fallbackAudioSilenced = false

    /**
     * The fallback window appears only under all of these conditions: the device is locked, the
     * app is not in front, accessibility is off and overlay permission is granted. It is also held
     * back by any emergency pass: an active call, an emergency app in front, an open emergency
     * window, or an install-flow app in front during the install window.
     */
    internal fun syncFallbackOverlay(state: TimeState) {
        val a11y = PermissionUtils.isAccessibilityEnabled(this)
        val canDraw = Settings.canDrawOverlays(this)
        // 前台 App：优先取 ForegroundAppTracker，取不到再查询
        val fg = ForegroundAppTracker.currentPackage ?: EmergencyAccess.currentForegroundPackage(this)
        // Install-flow apps pass only while the install window is open; the same app outside that
        // window is still covered.
        val installFlow = EmergencyAccess.installWindowActive(this) &&
            EmergencyAccess.isInstallFlowApp(fg)
        val emergencyPass =
            EmergencyAccess.isCallActive(this) ||
                EmergencyAccess.isEmergencyApp(this, fg) ||
                EmergencyAccess.emergencyWindowActive(this) ||
                installFlow
        if (state.locked && !state.appForeground && !a11y && canDraw && !emergencyPass) {
            // The overlay is created once and then reused, so audio is paused and the lock cue
            // played only on creation, not on later binds. If creation returns null, the method
            // returns before bind and fallbackAudioSilenced stays false, so the next emission
            // tries again.
            val overlay = fallbackOverlay ?: createFallbackOverlay()?.also {
                fallbackAudioSilenced = true
                LockAudioSilencer.pauseForLock(this)
                VoicePlayer.playLockCue(this, state.reason, TimeEngine.currentSettings.voicePlayWhenSilent)
            } ?: return
            // Every emission rebinds the current state, so an existing overlay shows fresh values.
            overlay.bind(state)
        } else {
            if (fallbackOverlay != null) {
                Log.d(
                    "GuardService",
                    "hide fallback: locked=${state.locked} fg=${state.appForeground} a11y=$a11y overlay=$canDraw"
                )
            }
            // Removal runs on every emission that fails the conditions and does nothing when no
            // overlay exists. Audio is released only if this path paused it.
            removeFallbackOverlay()
            if (fallbackAudioSilenced) {
                fallbackAudioSilenced = false
                LockAudioSilencer.release(this)
            }
        }
    }

    /** 经 MainActivity 打开家长验证，带解锁参数。 */
    private fun openParentGate(unlockOnly: Boolean, clearTamper: Boolean = false) {
        // MainActivity reads these extras to decide what the parent gate does.
        // FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task of its own.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("open_parent_gate", true)
                .putExtra("from_lock", true)
                .putExtra("unlock_only", unlockOnly)
                .putExtra("clear_tamper", clearTamper)
        )
    }

    /** 经 MainActivity 打开留言面板。 */
    private fun openLeaveMessage() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("leave_message", true)
        )
    }

    private fun createFallbackOverlay(): LockOverlayView? {
        // Returns null when there is no WindowManager or when addView throws. On success it stores
        // the view in fallbackOverlay and registers it with LockSurface before returning it.
        val wm = windowManager ?: return null
        Log.d("GuardService", "create fallback overlay")
        val view = LockOverlayView(this).apply {
            onUnlock = { openParentGate(unlockOnly = false) }
            onUnlockOnly = { openParentGate(unlockOnly = true) }
            // 今日解锁：同时清除篡改标记
            onUnlockToday = { openParentGate(unlockOnly = false, clearTamper = true) }
            onLeaveMessage = { openLeaveMessage() }
            onReplay = {
                VoicePlayer.playLockCue(
                    this@GuardService,
                    TimeEngine.state.value.reason,
                    TimeEngine.currentSettings.voicePlayWhenSilent
                )
            }
            // The emergency window opens before the dialer starts, so later syncFallbackOverlay
            // calls see emergencyWindowActive and take the overlay down instead of covering the
            // dialer.
            onEmergency = {
                EmergencyAccess.beginEmergencyWindow(this@GuardService)
                runCatching {
                    startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
        // A full-screen TYPE_APPLICATION_OVERLAY window, which needs the overlay permission that
        // the caller checks. Neither FLAG_NOT_FOCUSABLE nor FLAG_NOT_TOUCHABLE is set, so the
        // window takes touches and focus from the app underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
        }
        return runCatching {
            wm.addView(view, params)
            // 窗口挂载后隐藏系统栏，布局完成后再补一次
            view.applyImmersive()
            view.post { view.applyImmersive() }
            // fallbackOverlay is set only after addView succeeds, so a failed add leaves the field
            // null and removal has nothing to undo.
            fallbackOverlay = view
            LockSurface.register(view)
            view
        }.onFailure { Log.e("GuardService", "fallback overlay failed", it) }.getOrNull()
    }

    private fun removeFallbackOverlay() {
        // The view is unregistered from LockSurface before its window is removed. The field is
        // cleared even if removal throws, so a later sync builds a fresh view.
        val view = fallbackOverlay
        if (view != null) {
            LockSurface.unregister(view)
            runCatching { windowManager?.removeViewImmediate(view) }
        }
        fallbackOverlay = null
    }

    // ---- 通知 ----
    private fun createChannels() {
        // Creates a silent default-importance service channel and a high-importance reminder
        // channel. Creating an existing channel id again keeps its importance and sound, so those
        // settings apply only to new ids.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                I18n.t("设备守护"),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = I18n.t("保持时间约定的计时与提醒运行")
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                REMINDER_CHANNEL_ID,
                I18n.t("时间提醒"),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = I18n.t("剩余时间和到点提醒")
                setShowBadge(true)
                enableVibration(true)
            }
        )
    }

    /**
     * 前台服务通知：仅在通知文字变化时回写。
     */
    internal fun updateForegroundNotification(state: TimeState) {
        // This runs on every emission but rebuilds the notification only when its text changes,
        // not on every state update.
        val text = notificationText(state)
        if (text == lastNotificationText) return
        lastNotificationText = text
        runCatching {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification(state))
        }
    }

    /** 剩余 ≤3 分钟 / ≤1 分钟 到点真实提醒（每个档位一次）。 */
    internal fun maybePostReminder(state: TimeState) {
        // 宽限期不提醒
        if (state.locked || state.graceActive || state.remainingSeconds > 180) {
            // Any lock, grace period or more than 180 seconds left resets the level to 0, so both
            // levels can fire again once time is added.
            lastReminderThreshold = 0
            return
        }
        // Example: with 170 s left the level is 3 and a reminder posts; further emissions at level
        // 3 stay silent. At 60 s the level is 1 and another posts. The ids 2003 and 2001 keep the
        // two notifications apart.
        val threshold = when {
            state.remainingSeconds <= 60 -> 1
            state.remainingSeconds <= 180 -> 3
            else -> 3
        }
        if (threshold == lastReminderThreshold) return
        lastReminderThreshold = threshold
        val content = contentIntent()
        val title = I18n.t("还剩 {0} 分钟", threshold)
        // An active ad hoc timer shows its own remaining time; otherwise the daily allowance is
        // shown.
        val body = if (state.adhocActive) {
            I18n.t("临时计时：还剩 {0}", formatDuration(state.adhocRemainingSeconds))
        } else {
            I18n.t("时间约定：今天还可以玩 {0}", formatDuration(state.remainingSeconds))
        }
        val notification = NotificationCompat.Builder(this, REMINDER_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_guard)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(content)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .build()
        runCatching { NotificationManagerCompat.from(this).notify(REMINDER_ID + threshold, notification) }
        VoicePlayer.playSlot(
            this,
            com.welrovel.app.data.VoiceSlot.ADVANCE,
            TimeEngine.currentSettings.voicePlayWhenSilent,
            2
        )
    }

    /**
     * FOREGROUND_SERVICE_IMMEDIATE shows the notification without the system's display delay, and
     * setOnlyAlertOnce keeps later updates silent.
     */
    private fun buildNotification(state: TimeState): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_guard)
            .setContentTitle(I18n.t("设备守护中"))
            .setContentText(notificationText(state))
            .setContentIntent(contentIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    /**
     * The first matching branch wins. Grace states come before any lock, a finished ad hoc timer
     * before a running one, and a running ad hoc timer before the other lock reasons. Any unlisted
     * lock reads as time used up, and the unlocked text depends on the limit mode.
     */
    private fun notificationText(state: TimeState): String = when {
        state.graceActive && state.graceRemainingSeconds > 0 ->
            I18n.t("家长解锁中，{0}后恢复限制", formatDuration(state.graceRemainingSeconds))
        state.graceActive ->
            I18n.t("家长解锁中，本次亮屏不计时，息屏后重新锁定")
        state.locked && state.reason == LockReason.TIMER_ENDED ->
            I18n.t("临时计时结束，请家长解锁")
        state.adhocActive ->
            I18n.t("临时计时 · 还剩 {0}", formatDuration(state.adhocRemainingSeconds))
        state.locked && state.reason == LockReason.BEFORE_START -> I18n.t("还没到可以玩的时间")
        state.locked && state.reason == LockReason.BEDTIME -> I18n.t("现在是休息时间")
        state.locked && state.reason == LockReason.TAMPER -> I18n.t("检测到时间被修改")
        state.locked && state.reason == LockReason.BREAK -> I18n.t("休息一下，{0}后继续", formatDuration(state.breakRemainingSeconds))
        state.locked && state.reason == LockReason.SESSIONS_DONE -> I18n.t("今天的次数已用完")
        state.locked -> I18n.t("今天的时间已用完")
        state.limitMode == LimitMode.SESSIONS ->
            I18n.t("本次还可以玩 {0}", formatDuration(state.remainingSeconds))
        else -> I18n.t("今天还可以玩 {0}", formatDuration(state.remainingSeconds))
    }

    private fun contentIntent(): PendingIntent {
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification that uses this shares
        // one PendingIntent that opens the parent gate.
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("open_parent_gate", true)
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun formatDuration(seconds: Int): String {
        // Seconds are rounded to whole minutes and clamped at 0, then split into hours and
        // minutes. Example: 3690 s is 61.5 min, which rounds to 62 and gives 1 h 2 min. 29 s
        // rounds to 0 min, and negative input becomes 0.
        val minutes = (seconds / 60f).roundToInt().coerceAtLeast(0)
        val hour = minutes / 60
        val remain = minutes % 60
        return when {
            hour > 0 && remain > 0 -> I18n.t("{0} 小时 {1} 分", hour, remain)
            hour > 0 -> I18n.t("{0} 小时", hour)
            else -> I18n.t("{0} 分钟", minutes)
        }
    }

    companion object {
        /**
         * The notification ids 1001 to 1003 and the reminder ids 2001 and 2003 (base 2000 plus
         * level) never collide.
         */
        private const val NOTIFICATION_ID = 1001
        internal const val CHANNEL_ID = "guard_v2"
        private const val REMINDER_CHANNEL_ID = "reminder"
        private const val REMINDER_ID = 2000
        private const val WATCHDOG_ID = 1002
        private const val UPDATE_ID = 1003

        /**
         * 总开关：停用后 start() 不再拉起服务，onStartCommand 也会让服务自行停止。
         */
        private const val PREFS = "time_promise_guard"
        /**
         * The stop flag lives in its own private preferences file; when the key is absent, the
         * service counts as running.
         */
        private const val KEY_STOPPED = "management_stopped"

        fun isStopped(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_STOPPED, false)

        /**
         * commit writes synchronously, and check throws IllegalStateException if the write fails,
         * so no caller proceeds on a stop state that was not saved.
         */
        fun setStopped(context: Context, stopped: Boolean) {
            check(
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_STOPPED, stopped).commit()
            )
        }

        fun start(context: Context) {
            // Nothing starts while the stop flag is set. An exception from startForegroundService,
            // such as a refused start from the background, is logged and sends the start through
            // the scheduler instead.
            if (isStopped(context)) return
            val intent = Intent(context, GuardService::class.java)
            // 直接启动被拒时交给 GuardScheduler 立即执行
            runCatching { context.startForegroundService(intent) }
                .onFailure {
                    Log.w("GuardService", "silent start blocked, scheduling job", it)
                    GuardScheduler.runNow(context)
                }
        }
    }
}
