/*
 * Decides when app access should be let through without a block: during a short emergency window,
 * during a phone or VoIP call, for known phone and alarm apps, and for install-flow system pages
 * during an install window. Both windows are deadlines on the monotonic elapsed-realtime clock,
 * held in volatile in-memory fields and checked against the current time. Call detection asks
 * TelecomManager first and falls back to the audio mode. In communication mode it also needs the
 * foreground package, which is estimated from recent usage events and cached under a lock.
 */
package com.welrovel.app.util

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.provider.AlarmClock
import android.telecom.TelecomManager

/**
 * 判定哪些场景下的应用访问应自动放行：
 *
 * - **紧急窗口**：调用 [beginEmergencyWindow] 后持续 2 分钟。
 * - **通话**：手机正在通话（响铃 / 通话中，或通讯模式下前台是电话 / 通讯应用）。
 * - **安装窗口**：调用 [beginInstallWindow] 后持续 5 分钟，期间安装 / 授权流程相关系统页放行。
 *
 * 紧急应用由内置的电话 / 闹钟包名清单，加上系统实际解析到的拨号器、闹钟应用和默认拨号器构成。
 */
object EmergencyAccess {

    /** 紧急窗口：2 分钟 */
    private const val EMERGENCY_WINDOW_MS = 2 * 60_000L

    /** 安装窗口：5 分钟 */
    private const val INSTALL_WINDOW_MS = 5 * 60_000L

    /**
     * Deadline in elapsedRealtime milliseconds; 0 means no window has been opened, and any value
     * not above the current time counts as expired.
     */
    @Volatile private var emergencyUntil: Long = 0L
    @Volatile private var installUntil: Long = 0L

    private const val PREFS = "time_promise_emergency"
    private const val KEY_UNTIL = "window_until"
    private const val KEY_INSTALL_UNTIL = "install_until"

    /** 当前是否处于系统通话状态。响铃中也算通话 */
    fun isCallActive(context: Context): Boolean {
        // 优先查 TelecomManager：响铃阶段也能识别
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // isInCall needs READ_PHONE_STATE, checked just above; any exception from the call
            // counts as not in a call, so the audio-mode check below still runs.
            val tm = context.getSystemService(TelecomManager::class.java)
            if (runCatching { tm?.isInCall == true }.getOrDefault(false)) return true
        }
        // 兜底：AudioManager 模式查询
        val am = context.getSystemService(AudioManager::class.java) ?: return false
        // Ringing and cellular call modes count as a call whatever app is in front.
        return when (am.mode) {
            AudioManager.MODE_RINGTONE, AudioManager.MODE_IN_CALL -> true
            // VoIP 通讯模式：只有前台是电话 / 通讯应用时才放行
            AudioManager.MODE_IN_COMMUNICATION -> {
                // A null foreground package (no resume event seen yet) never counts as a call in
                // communication mode.
                val fg = currentForegroundPackage(context)
                // Communication apps count only in this mode, while phone apps also count as
                // emergency apps in isEmergencyApp.
                fg != null && (fg in TELEPHONE_PACKAGES || fg in COMMUNICATION_PACKAGES)
            }
            else -> false
        }
    }

    /** 包名是否属于"永久紧急应用"：电话 / 系统闹钟 */
    fun isEmergencyApp(context: Context, packageName: String?): Boolean {
        // Null, empty or whitespace-only names are never emergency apps.
        if (packageName.isNullOrBlank()) return false
        // The fixed lists are checked first, so the package manager is queried only for names not
        // on them.
        if (packageName in TELEPHONE_PACKAGES || packageName in ALARM_PACKAGES) return true
        // 兜底：系统当前解析到的拨号器 / 闹钟应用
        return packageName in resolvedEmergencyPackages(context)
    }

    /** 开启 2 分钟紧急窗口 */
    fun beginEmergencyWindow(context: Context) {
        // Each call restarts the window from now instead of adding to what is left: called at
        // elapsed 1,000,000 ms, the window ends at 1,120,000 ms.
        emergencyUntil = SystemClock.elapsedRealtime() + EMERGENCY_WINDOW_MS
    }

    /**
     * Strictly greater, so the window is already closed at the exact deadline; changes to the wall
     * clock do not affect it.
     */
    fun emergencyWindowActive(context: Context): Boolean =
        emergencyUntil > SystemClock.elapsedRealtime()

    /** 开启 5 分钟安装窗口 */
    fun beginInstallWindow(context: Context) {
        // Same restart rule as the emergency window, with 300,000 ms: a call at 1,000,000 ends at
        // 1,300,000.
        installUntil = SystemClock.elapsedRealtime() + INSTALL_WINDOW_MS
    }

    fun installWindowActive(context: Context): Boolean =
        installUntil > SystemClock.elapsedRealtime()

    /** 装新应用 / 授权流程中被加白的系统页白名单 */
    fun isInstallFlowApp(packageName: String?): Boolean =
        packageName != null && packageName.isNotBlank() && packageName in INSTALL_FLOW_PACKAGES

    // —— 当前前台包名（用 last event 粗略估算） ——

    @Synchronized
    fun currentForegroundPackage(context: Context): String? {
        // The throttle uses the monotonic clock, while the event query below needs wall-clock
        // epoch time.
        val now = SystemClock.elapsedRealtime()
        // 1.5 秒内复用上次结果
        if (now - cachedAt < 1500) return cachedPackage
        // With no usage-stats service the method returns null and the cache is left as it was.
        val mgr = context.getSystemService(UsageStatsManager::class.java) ?: return null
        val end = System.currentTimeMillis()
        // The scan covers the last 10 seconds, or back to the previous scan if that is older. With
        // no ACTIVITY_RESUMED since then the previous package is still in front and stays.
        val begin = minOf(end - 10_000, scannedUntil.takeIf { it > 0L } ?: end)
        // Example: a previous scan 3 s ago gives begin = end − 10,000, and one 60 s ago gives
        // begin = end − 60,000, so no gap is skipped. The first scan starts 10 s back.
        val events = mgr.queryEvents(begin, end)
        val event = UsageEvents.Event()
        var latest: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            // Only resume events count, and events arrive in time order, so the last resumed
            // package in the range wins.
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                latest = event.packageName
            }
        }
        cachedAt = now
        scannedUntil = end
        // A scan with no resume events keeps the earlier package instead of clearing it.
        cachedPackage = latest ?: cachedPackage
        return cachedPackage
    }

    /**
     * The three cache fields are read and written only inside the synchronized method above.
     * Because cachedAt starts at 0, the first call scans unless the device booted under 1.5 s
     * earlier.
     */
    private var cachedAt: Long = 0L
    private var cachedPackage: String? = null
    private var scannedUntil: Long = 0L

    /**
     * Worked out again on every call, without caching, and can return an empty set if nothing
     * resolves.
     */
    private fun resolvedEmergencyPackages(context: Context): Set<String> {
        val pm = context.packageManager
        val out = mutableSetOf<String>()
        val probes = listOf(
            Intent(Intent.ACTION_DIAL),
            Intent(AlarmClock.ACTION_SHOW_ALARMS),
        )
        for (intent in probes) {
            // Any exception during resolution is treated as no match for that intent.
            val pkg = runCatching {
                pm.resolveActivity(intent, 0)?.activityInfo?.packageName
            }.getOrNull()
            if (pkg != null) out.add(pkg)
        }
        // 再加上系统默认拨号器
        val defaultDialer = runCatching {
            // A missing service, no default dialer or an exception leaves the set unchanged.
            context.getSystemService(TelecomManager::class.java)
                ?.defaultDialerPackage
        }.getOrNull()
        if (defaultDialer != null) out.add(defaultDialer)
        return out
    }

    /** 安装 / 授权流程涉及的系统页包名，安装窗口期间放行 */
    private val INSTALL_FLOW_PACKAGES = setOf(
        // AOSP / Pixel 系统安装器
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        // 权限控制器
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        // 厂商换皮
        "com.miui.packageinstaller",     // 小米
        "com.android.settings",          // 系统设置
        "com.miui.securitycenter",       // 小米安全中心
    )

    /** 已知电话应用包名（覆盖主流 OEM） */
    private val TELEPHONE_PACKAGES = setOf(
        "com.android.dialer",
        "com.google.android.dialer",
        "com.android.incallui",
        "com.android.server.telecom",
        "com.android.phone",
        "com.android.services.telephony",
        "com.miui.incall",
        "com.miui.phone",
        "com.samsung.android.dialer",
        "com.samsung.android.incallui",
        "com.oneplus.dialer",
        "com.coloros.phonemanager",
    )

    /** VoIP / IM / 视频会议应用：通讯模式下位于前台时视为通话中 */
    private val COMMUNICATION_PACKAGES = setOf(
        "com.tencent.mm",                  // 微信
        "com.tencent.mobileqq",            // QQ
        "com.tencent.tim",                 // TIM
        "com.whatsapp",
        "org.telegram.messenger",
        "org.thoughtcrime.securesms",      // Signal
        "com.skype.raider",
        "com.microsoft.teams",
        "us.zoom.videomeetings",
        "com.google.android.apps.meetings",
        "com.google.android.apps.tachyon", // Google Duo
        "com.discord",
        "jp.naver.line.android",
        "com.viber.voip",
        "com.facebook.orca",
        "com.instagram.android",
    )

    /** 已知系统闹钟应用包名 */
    private val ALARM_PACKAGES = setOf(
        "com.android.deskclock",
        "com.google.android.deskclock",
        "com.android.alarmclock",
        "com.miui.clock",
        "com.coloros.alarmclock",
        "com.oneplus.deskclock",
        "com.samsung.android.app.clockpack",
        "com.sec.android.app.clockpackage",
    )
}
