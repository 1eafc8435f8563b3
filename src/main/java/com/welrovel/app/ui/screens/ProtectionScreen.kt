/*
 * Shows how far the device's protection is set up. ProtectionChecks reads six permission states
 * through PermissionUtils, and the screen keeps one snapshot of them in state. That snapshot is
 * reread when the notification permission prompt returns and on every ON_RESUME. The snapshot's
 * count of checks that are off drives the headline card, which offers its fix button only while
 * that count is above zero; its individual flags feed the permission and system row groups. A
 * vendor guide card appears only when PlatformGuides returns a vendor name. StatusRow offers an
 * action only when its check is not ok, while InfoRow, SummaryRow and GuideStepRow only display
 * values.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrovel.app.data.AppSettings
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.platform.PlatformGuides
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.IconTile
import com.welrovel.app.ui.components.SectionLabel
import com.welrovel.app.ui.components.SettingRow
import com.welrovel.app.ui.components.StatusChip
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.util.PermissionUtils

/** The checks the protection page offers a fix for; [issues] counts those still off. */
internal data class ProtectionChecks(
    val accessibility: Boolean,
    val overlay: Boolean,
    val notifications: Boolean,
    val deviceAdmin: Boolean,
    val battery: Boolean,
    val exactAlarm: Boolean,
) {
    /**
     * Counts the flags that are false, so it ranges from 0 to 6. For example, overlay and battery
     * off with the rest on gives 2.
     */
    val issues: Int get() = listOf(accessibility, overlay, notifications, deviceAdmin, battery, exactAlarm).count { !it }

    companion object {
        /**
         * Each call makes a fresh snapshot, running every check once. The arguments are
         * positional, so their order must match the constructor's.
         */
        fun read(context: Context) = ProtectionChecks(
            PermissionUtils.isAccessibilityEnabled(context),
            PermissionUtils.isOverlayEnabled(context),
            PermissionUtils.areNotificationsEnabled(context),
            PermissionUtils.isDeviceAdminActive(context),
            PermissionUtils.isIgnoringBatteryOptimizations(context),
            PermissionUtils.canScheduleExactAlarms(context),
        )
    }
}

@Composable
fun ProtectionScreen(
    settings: AppSettings,
    ts: TimeState,
    onBack: () -> Unit,
    onFixPermissions: () -> Unit,
) {
    val colors = LocalWelroVelColors.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember runs read only on the first composition. After that the snapshot changes only
    // through the launcher result and the resume observer below.
    var checks by remember { mutableStateOf(ProtectionChecks.read(context)) }
    // The granted flag is ignored and all six checks are reread, so a denial refreshes the page
    // too.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        checks = ProtectionChecks.read(context)
    }
    // Checked again each time the page returns from a system settings page.
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME also fires when the page first starts, so the checks are read once more right
        // after the initial snapshot.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) checks = ProtectionChecks.read(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its result is what this DisposableEffect returns on disposal. The effect is keyed on
        // lifecycleOwner, so a new owner runs the effect again and adds a fresh observer.
        ProtectionLifecycleDisposable(lifecycleOwner, observer)
    }
    val issues = checks.issues
    // Null leaves out the whole vendor card, section label included.
    val vendorName = PlatformGuides.vendorName()

    AppPage(I18n.t("防护状态"), onBack) {
        Spacer(Modifier.height(6.dp))
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The shield turns to the success colour only when all six checks pass.
                IconTile(Icons.Rounded.Shield, if (issues == 0) colors.success else colors.warning)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // issues fills the {0} placeholder; with two checks off the line reads with 2.
                    Text(if (issues == 0) I18n.t("防护正常") else I18n.t("还有 {0} 项待处理", issues), color = colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(if (issues == 0) I18n.t("锁定、提醒与拦截都在正常工作。") else I18n.t("关掉任何一项都可能让锁定失效，建议全部开启。"), color = colors.muted, fontSize = 11.sp)
                }
            }
            // The fix button exists only while at least one check is off. What it opens is up to
            // onFixPermissions.
            if (issues > 0) {
                TextButton(onClick = onFixPermissions) { Text(I18n.t("去设置"), color = colors.primary) }
            }
        }
        SectionLabel(I18n.t("当前生效的规则"))
        // The active rules are summarised from the passed settings and time state, not from the
        // permission snapshot.
        AppCard { ProtectionSummaryContent(settings, ts) }
        SectionLabel(I18n.t("权限与防护"))
        AppCard(padding = 4.dp) {
            // Each group is built from snapshot flags and its Content is called with the group as
            // receiver. The notification launcher is handed in, so any request the group launches
            // comes back to the reread above.
            with(ProtectionPermissionRows(checks.accessibility, context, checks.overlay, checks.notifications, notificationLauncher)) { Content() }
            // This group also gets settings, alongside the device-admin, battery and exact-alarm
            // flags.
            with(ProtectionSystemRows(checks.deviceAdmin, context, checks.battery, checks.exactAlarm, settings)) { Content() }
        }
        if (vendorName != null) {
            SectionLabel(I18n.t("系统适配"))
            AppCard {
                // The steps and the note come straight from PlatformGuides, in the order it
                // returns them.
                with(ProtectionVendorGuide(colors, vendorName, PlatformGuides.guideSteps(), PlatformGuides.guideNote())) { Content() }
            }
        }
        // Shown whatever the check results, as a reminder that the real state should be confirmed
        // in system settings.
        Text(
            I18n.t("提示：华为、荣耀、小米、OPPO 等系统在「应用信息」里可能还有自启动、后台弹出界面等额外限制；状态需以系统设置和真机为准。"),
            color = colors.muted, fontSize = 10.sp, lineHeight = 15.sp, modifier = Modifier.padding(vertical = 10.dp),
        )
        Spacer(Modifier.height(24.dp))
    }
}

/** A check and its state; one that is off (or can only be confirmed by hand) offers its fix. */
@Composable
internal fun StatusRow(
    icon: ImageVector,
    title: String,
    detail: String,
    ok: Boolean,
    manual: Boolean = false,
    actionLabel: String,
    onAction: () -> Unit,
) {
    val colors = LocalWelroVelColors.current
    // An ok check shows only a success chip. Otherwise the action button is shown; with manual, a
    // warning chip sits above it and the button uses the primary colour instead of danger.
    SettingRow(icon, title, detail, trailing = {
        if (ok) {
            StatusChip(I18n.t("正常"), colors.success)
        } else {
            Column(horizontalAlignment = Alignment.End) {
                if (manual) StatusChip(I18n.t("需手动确认"), colors.warning)
                TextButton(onClick = onAction) {
                    Text(actionLabel, color = if (manual) colors.primary else colors.danger, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    })
}

/** A state that is only reported here, with no action. */
@Composable
internal fun InfoRow(icon: ImageVector, title: String, detail: String, value: String) {
    val colors = LocalWelroVelColors.current
    // The value is plain muted text; this row has no click handler of its own.
    SettingRow(icon, title, detail, trailing = {
        Text(value, color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    })
}

@Composable
internal fun SummaryRow(icon: ImageVector, label: String, value: String) {
    val colors = LocalWelroVelColors.current
    // The label takes weight(1f), which pushes the value to the row's end however long the label
    // is.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = colors.primary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(label, color = colors.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = colors.onSurface, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun GuideStepRow(index: Int, title: String, detail: String) {
    val colors = LocalWelroVelColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        // The badge prints index exactly as passed, so callers choose whether numbering starts at
        // 0 or 1.
        Box(Modifier.size(20.dp).clip(CircleShape).background(colors.primary.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            Text("$index", color = colors.primary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.onSurface, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = colors.muted, fontSize = 10.5.sp, lineHeight = 15.sp)
        }
    }
}
