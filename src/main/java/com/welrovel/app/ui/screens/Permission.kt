/*
 * Shows the permission checklist and keeps five status flags in step with the system. One refresh
 * lambda reads all five again. It is called on every ON_RESUME, after the notification request
 * returns, and when the bottom button is pressed. Each row's action only opens a system page or a
 * request, and the new status is picked up when control comes back. The bottom button chooses
 * between onDone and the missing-accessibility warning.
 */
package com.welrovel.app.ui.screens

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.QueryStats
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.components.SectionLabel
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.util.PermissionUtils

/**
 * Permission page of onboarding (managedMode = false) and of Settings (managedMode = true, with
 * its own label on the bottom button). Accessibility is the one permission that must be on:
 * with requireAccessibility the bottom button only goes on once it is; Settings passes false, so
 * its button always returns. Every status is read again on each ON_RESUME.
 */
@Composable
fun PermissionScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    backLabelOverride: String? = null,
    managedMode: Boolean = false,
    requireAccessibility: Boolean = true,
) {
    val colors = LocalWelroVelColors.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Initial values are read once, at first composition; after that only refresh writes them.
    var accessibility by remember { mutableStateOf(PermissionUtils.isAccessibilityEnabled(context)) }
    var usageAccess by remember { mutableStateOf(PermissionUtils.isUsageAccessEnabled(context)) }
    var notifications by remember { mutableStateOf(PermissionUtils.areNotificationsEnabled(context)) }
    var overlay by remember { mutableStateOf(PermissionUtils.isOverlayEnabled(context)) }
    var deviceAdmin by remember { mutableStateOf(PermissionUtils.isDeviceAdminActive(context)) }
    // Set only by the bottom button, when accessibility is still off, and never set back to false.
    // The warning also needs accessibility to be off, so it hides once refresh sees the service
    // on.
    var showMissing by remember { mutableStateOf(false) }
    val refresh = {
        accessibility = PermissionUtils.isAccessibilityEnabled(context)
        usageAccess = PermissionUtils.isUsageAccessEnabled(context)
        notifications = PermissionUtils.areNotificationsEnabled(context)
        overlay = PermissionUtils.isOverlayEnabled(context)
        deviceAdmin = PermissionUtils.isDeviceAdminActive(context)
    }
    // The callback ignores the granted flag and calls refresh, so a denial simply leaves
    // notifications false.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { refresh() }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        // A resumed lifecycle replays ON_RESUME to a new observer, so refresh also runs once
        // straight away.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its result is the DisposableEffectResult that runs when lifecycleOwner changes or the
        // page leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    AppPage(I18n.t("权限设置"), onBack) {
        // The heading and intro appear only in onboarding; Settings shows the rows directly.
        if (!managedMode) {
            Spacer(Modifier.height(8.dp))
            Text(I18n.t("让时间约定看见当前应用"), style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(6.dp))
            Text(I18n.t("无障碍是唯一必开权限；其他都可以之后在设置里补。"), color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(14.dp))
        AppCard {
            // openAccessibilitySettings shows the accessibility disclosure before the system page.
            StatusRow(
                icon = Icons.Rounded.Layers,
                title = I18n.t("无障碍服务"),
                detail = I18n.t("用于识别当前应用并覆盖屏幕"),
                ok = accessibility,
                actionLabel = I18n.t("去开启"),
            ) {
                // The hint toast, with the long duration, is shown before the settings page opens
                // over the app.
                Toast.makeText(context, I18n.t("在列表里找到「时间约定」，打开开关"), Toast.LENGTH_LONG).show()
                PermissionUtils.openAccessibilitySettings(context)
            }
            StatusRow(
                icon = Icons.Rounded.QueryStats,
                title = I18n.t("使用情况访问"),
                detail = I18n.t("用于统计今天用了多久"),
                ok = usageAccess,
                actionLabel = I18n.t("去开启"),
            ) { PermissionUtils.openUsageAccessSettings(context) }
            StatusRow(
                icon = Icons.Rounded.Notifications,
                title = I18n.t("通知"),
                detail = I18n.t("用于显示剩余时间和到点提醒"),
                ok = notifications,
                actionLabel = I18n.t("去开启"),
            ) {
                // Only Android 13+ asks for POST_NOTIFICATIONS in place; older versions open the
                // app's notification settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The answer comes back through notificationLauncher's callback, which calls
                    // refresh.
                    notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // This opens a settings page with no result callback here; the new state is
                    // read by the ON_RESUME refresh on return.
                    PermissionUtils.openNotificationSettings(context)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        SectionLabel(I18n.t("拦截相关（建议全开）"))
        AppCard {
            StatusRow(
                icon = Icons.Rounded.GridView,
                title = I18n.t("悬浮窗"),
                detail = I18n.t("无障碍失效时的兜底覆盖"),
                ok = overlay,
                actionLabel = I18n.t("去开启"),
            ) {
                // Same pattern as for accessibility: a hint toast, then the system overlay page.
                Toast.makeText(context, I18n.t("找到「时间约定」，允许显示在其他应用的上层"), Toast.LENGTH_LONG).show()
                PermissionUtils.openOverlaySettings(context)
            }
            // Device admin uses the same request call as the parent center's switch, and its
            // status updates on resume.
            StatusRow(
                icon = Icons.Rounded.AdminPanelSettings,
                title = I18n.t("设备管理器"),
                detail = I18n.t("防卸载和到点锁屏"),
                ok = deviceAdmin,
                actionLabel = I18n.t("去开启"),
            ) { PermissionUtils.requestDeviceAdmin(context) }
        }
        // Both conditions are needed: showMissing records a failed press, and accessibility being
        // off keeps the warning relevant.
        if (showMissing && !accessibility) {
            Spacer(Modifier.height(10.dp))
            Text(
                I18n.t("还差无障碍权限。Android 13 及以上如果开关是灰的，请在应用信息里点「允许受限设置」。"),
                color = colors.danger,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Opens the app's details page, where the restricted-settings option named in the text
            // is found.
            TextButton(onClick = { PermissionUtils.openAppDetails(context) }) {
                Text(I18n.t("打开权限页重新检查"), color = colors.primary)
            }
        }
        Spacer(Modifier.height(18.dp))
        // backLabelOverride replaces the default label when Settings passes one.
        PrimaryButton(backLabelOverride ?: I18n.t("我已开启，下一步"), {
            // refresh runs first, so the check uses the current accessibility state rather than
            // the one from the last resume. With requireAccessibility false, onDone runs
            // regardless. With it true and the service off, only the warning appears.
            refresh()
            if (!requireAccessibility || accessibility) onDone() else showMissing = true
        })
        Spacer(Modifier.height(24.dp))
    }
}
