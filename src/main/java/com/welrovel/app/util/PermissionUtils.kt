/*
 * Checks and requests the Android special accesses the app relies on: accessibility, usage access,
 * overlay, battery-optimization exemption, notifications, exact alarms and device admin. The
 * is/are/can functions only read system services or secure settings. The open/request functions
 * build settings Intents and start them. Every start path except openAutoStartSettings calls
 * AppTaskGuard.beforeExternalLaunch() first. Start failures are swallowed by runCatching, and some
 * requests fall back to a broader settings screen. Device admin removal in DevicePolicyManager
 * does not complete synchronously, so awaitDeviceAdminRemoved polls for it.
 */
package com.welrovel.app.util

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toUri

import com.welrovel.app.i18n.I18n
import com.welrovel.app.platform.PlatformGuides
import com.welrovel.app.service.GuardService
import com.welrovel.app.service.WelroVelDeviceAdminReceiver

import kotlinx.coroutines.delay

object PermissionUtils {
    fun isAccessibilityEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // The setting is a colon-separated list of flattened component names. A match needs both
        // this package name and the service class name as substrings of one entry, so another
        // app's service with the same class name does not count.
        return enabled.split(':').any { component ->
            component.contains(context.packageName) && component.contains("WelroVelAccessibilityService")
        }
    }

    fun isUsageAccessEnabled(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName
        )
        // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT and any other mode report false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun isOverlayEnabled(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // A missing PowerManager is treated as not exempt.
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return false
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun areNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun isGuardNotificationChannelEnabled(context: Context): Boolean {
        // A missing manager or a channel that has not been created yet counts as enabled. Only a
        // channel the user has set to IMPORTANCE_NONE reports false.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return true
        val channel = manager.getNotificationChannel(GuardService.CHANNEL_ID) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun isDeviceAdminActive(context: Context): Boolean {
        val manager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return manager.isAdminActive(deviceAdminComponent(context))
    }

    /**
     * Returns true whenever no exception is thrown, including when the admin was already inactive.
     * True does not mean removal has finished.
     */
    fun removeDeviceAdmin(context: Context): Boolean = runCatching {
        val manager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (manager.isAdminActive(deviceAdminComponent(context))) {
            manager.removeActiveAdmin(deviceAdminComponent(context))
        }
    }.isSuccess

    /** 轮询等待设备管理员状态真正清除。最多等待 timeoutMs，返回最终是否已清除。 */
    suspend fun awaitDeviceAdminRemoved(context: Context, timeoutMs: Long = 3_000): Boolean {
        val manager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val component = deviceAdminComponent(context)
        var waited = 0L
        // The loop polls every 100 ms and counts only the delays, not wall time. With the default
        // 3000 it sleeps at most 30 times; a timeout of 0 or less skips waiting. The result comes
        // from a fresh check after the loop.
        while (manager.isAdminActive(component) && waited < timeoutMs) {
            delay(100)
            waited += 100
        }
        return !manager.isAdminActive(component)
    }

    /**
     * This one component is used for checking, removing and requesting admin, so all three refer
     * to the same receiver.
     */
    fun deviceAdminComponent(context: Context): ComponentName {
        return ComponentName(context, WelroVelDeviceAdminReceiver::class.java)
    }

    fun openAccessibilitySettings(context: Context) {
        val activity = context.findActivity()
        // The dialog prefers the unwrapped Activity for its window and uses the given context only
        // when none is found.
        val dialogContext = activity ?: context
        // Consent dialog: the negative button just dismisses, the neutral button opens the privacy
        // page, and only the positive button opens accessibility settings.
        AlertDialog.Builder(dialogContext)
            .setTitle(I18n.t("开启无障碍服务前，请确认"))
            .setMessage(
                I18n.t(
                    "时间约定需要开启无障碍服务，用于识别当前前台应用的包名，以便统计使用时长、执行应用限额，并在时间用完时显示锁定页。\n\n" +
                        "它不会读取屏幕内容、聊天、密码、键盘输入、照片或通讯录。应用使用记录默认只保存在本机；绑定家长端后，应用名称和使用时长会同步到你的家长账号，用于报告和限额。我们不会出售这些数据，也不会用于广告。\n\n" +
                        "你可以选择不同意，继续使用本地计时等功能，但应用限额和自动锁定可能无法工作。"
                )
            )
            .setNegativeButton(I18n.t("不同意"), null)
            .setNeutralButton(I18n.t("隐私政策")) { _, _ ->
                context.launch(
                    Intent(Intent.ACTION_VIEW, "https://app.example/privacy".toUri())
                )
            }
            .setPositiveButton(I18n.t("同意并开启")) { _, _ ->
                context.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .show()
    }

    fun openUsageAccessSettings(context: Context) {
        context.launch(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }

    fun openOverlaySettings(context: Context) {
        // The package: URI scopes the screen to this app rather than the full app list.
        context.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:${context.packageName}".toUri()))
    }

    fun openNotificationSettings(context: Context) {
        context.launch(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        )
    }

    fun openBatteryOptimizationSettings(context: Context) {
        context.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    /**
     * The direct system prompt is started here instead of through launch so that a failed start
     * can fall back to the general battery-optimization list.
     */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        AppTaskGuard.beforeExternalLaunch()
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "package:${context.packageName}".toUri()
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
            .onFailure { openBatteryOptimizationSettings(context) }
    }

    fun openAutoStartSettings(context: Context) {
        PlatformGuides.openAutoStart(context)
    }

    /**
     * Android 12+ 精准闹钟权限。Android 12 之前始终可用。
     */
    fun canScheduleExactAlarms(context: Context): Boolean {
        // Below Android 12, exact alarms need no special access. A missing AlarmManager or any
        // exception reports false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val manager = context.getSystemService(AlarmManager::class.java) ?: return false
        return runCatching { manager.canScheduleExactAlarms() }.getOrDefault(false)
    }

    fun openExactAlarmSettings(context: Context) {
        // Does nothing before Android 12. If the request screen cannot start, the app details
        // screen opens instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        AppTaskGuard.beforeExternalLaunch()
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    "package:${context.packageName}".toUri()
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { openAppDetails(context) }
    }

    fun openAppDetails(context: Context) {
        context.launch(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                "package:${context.packageName}".toUri()
            )
        )
    }

    fun requestDeviceAdmin(context: Context) {
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminComponent(context))
            .putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                I18n.t("用于防止卸载和在时间用完时锁屏。")
            )
        AppTaskGuard.beforeExternalLaunch()
        runCatching {
            // Starting from an Activity keeps the admin prompt in the caller's task. NEW_TASK is
            // added only for a non-Activity context. Errors are ignored.
            context.findActivity()?.startActivity(intent) ?: context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Follows baseContext links through ContextWrapper layers and returns the first Activity
     * found. Otherwise it ends with null.
     */
    private fun Context.findActivity(): Activity? {
        var current = this
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return current as? Activity
    }

    /**
     * NEW_TASK lets any context, including the application context, start the Intent. Start
     * failures are silently dropped.
     */
    private fun Context.launch(intent: Intent) {
        AppTaskGuard.beforeExternalLaunch()
        runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
