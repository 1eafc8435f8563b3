/*
 * Renders the device-level protection rows: device admin, battery optimization, auto-start, exact
 * alarms on Android 12 and later, and a read-only line for hidden icon mode. Like the permission
 * rows, it receives pre-checked booleans plus AppSettings and only maps them to text and ok flags.
 * Tapping a row hands off to PermissionUtils, and the hidden icon line has no action at all.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.BatterySaver
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.Composable
import com.welrovel.app.data.AppSettings
import com.welrovel.app.i18n.I18n
import com.welrovel.app.platform.PlatformGuides
import com.welrovel.app.util.PermissionUtils

/** 系统防护、自启动和防绕过状态。 */
internal class ProtectionSystemRows(
    private val deviceAdmin: Boolean,
    private val context: Context,
    private val battery: Boolean,
    private val exactAlarm: Boolean,
    private val settings: AppSettings,
) {
    @Composable
    fun ColumnScope.Content() {
        StatusRow(
            icon = Icons.Rounded.Lock,
            title = I18n.t("设备管理器"),
            detail = if (deviceAdmin) I18n.t("已开启 · 可锁屏兜底") else I18n.t("未开启 · 覆盖层失败时无法兜底锁屏"),
            ok = deviceAdmin,
            actionLabel = I18n.t("去开启"),
        ) {
            PermissionUtils.requestDeviceAdmin(context)
        }
        StatusRow(
            icon = Icons.Rounded.BatterySaver,
            title = I18n.t("电池优化"),
            detail = if (battery) I18n.t("已忽略 · 后台不易被清理") else I18n.t("未忽略 · 后台可能被系统杀掉"),
            ok = battery,
            actionLabel = I18n.t("去设置"),
        ) {
            PermissionUtils.requestIgnoreBatteryOptimizations(context)
        }
        // Auto-start takes a vendor-specific title and detail from PlatformGuides. It is marked
        // manual with ok fixed to false, so it never shows as done, whatever the user has already
        // set.
        StatusRow(
            icon = Icons.Rounded.Autorenew,
            title = PlatformGuides.autoStartTitle(),
            detail = PlatformGuides.autoStartDetail(),
            ok = false, // 自启动状态无法检测，按手动项显示
            manual = true,
            actionLabel = I18n.t("去设置"),
        ) {
            PermissionUtils.openAutoStartSettings(context)
        }
        // Exact-alarm access became a user-controlled setting in Android 12 (S). On older versions
        // the row is left out entirely rather than shown as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            StatusRow(
                icon = Icons.Rounded.Schedule,
                title = I18n.t("精确闹钟"),
                detail = if (exactAlarm) I18n.t("已允许 · 后台恢复更准时") else I18n.t("未允许 · 系统可能延迟恢复"),
                ok = exactAlarm,
                actionLabel = I18n.t("去允许"),
            ) {
                PermissionUtils.openExactAlarmSettings(context)
            }
        }
        // This is an InfoRow, not a StatusRow. It only reports settings.hiddenMode and points to
        // where the mode is toggled, because this screen offers no action for it.
        InfoRow(
            icon = Icons.Rounded.VisibilityOff,
            title = I18n.t("隐藏桌面图标"),
            detail = I18n.t("在「设置 → 防绕过」里切换"),
            value = if (settings.hiddenMode) I18n.t("已开启") else I18n.t("未开启"),
        )
    }
}
