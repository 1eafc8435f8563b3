/*
 * Renders three status rows for accessibility, overlay and notification access inside the caller's
 * Column. The three booleans arrive already checked, and the class never re-reads permission
 * state. It only maps each flag to localized detail text and the row's ok state. Tapping a row
 * opens a system settings screen through PermissionUtils. For notifications it may instead launch
 * the runtime request on the caller's launcher, so the caller handles the result.
 */
package com.welrovel.app.ui.screens

import android.Manifest
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.runtime.Composable
import com.welrovel.app.i18n.I18n
import com.welrovel.app.util.PermissionUtils

/** 权限卡：无障碍、悬浮窗和通知的授权入口。 */
internal class ProtectionPermissionRows(
    private val accessibility: Boolean,
    private val context: Context,
    private val overlay: Boolean,
    private val notifications: Boolean,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        StatusRow(
            icon = Icons.Rounded.Layers,
            title = I18n.t("无障碍服务"),
            detail = if (accessibility) I18n.t("已开启 · 控制锁定与拦截") else I18n.t("未开启 · 无法锁定和拦截应用"),
            ok = accessibility,
            actionLabel = I18n.t("去开启"),
        ) {
            // The long toast is shown before leaving for settings, so the user still sees which
            // list entry to switch on once the system screen opens.
            Toast.makeText(context, I18n.t("在列表里找到「时间约定」，打开开关"), Toast.LENGTH_LONG).show()
            PermissionUtils.openAccessibilitySettings(context)
        }
        StatusRow(
            icon = Icons.Rounded.GridView,
            title = I18n.t("悬浮窗"),
            detail = if (overlay) I18n.t("已开启 · 锁定页正常显示") else I18n.t("未开启 · 锁定时可能黑屏，请务必开启"),
            ok = overlay,
            actionLabel = I18n.t("去开启"),
        ) {
            Toast.makeText(context, I18n.t("找到「时间约定」，允许显示在其他应用的上层"), Toast.LENGTH_LONG).show()
            PermissionUtils.openOverlaySettings(context)
        }
        StatusRow(
            icon = Icons.Rounded.Notifications,
            title = I18n.t("通知"),
            detail = if (notifications) I18n.t("已开启 · 常驻通知与到点提醒") else I18n.t("未开启 · 收不到提醒，隐身模式会被禁用"),
            ok = notifications,
            actionLabel = I18n.t("去开启"),
        ) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Below
            // that there is nothing to request, so the row falls back to the notification settings
            // screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                PermissionUtils.openNotificationSettings(context)
            }
        }
    }
}
