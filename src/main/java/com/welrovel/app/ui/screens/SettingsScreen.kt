/*
 * Builds the settings page and every dialog it can open. The page body comes from
 * SettingsScreenContent, which receives the MutableState flags; SettingsScreen composes whichever
 * dialogs those flags select, after and outside AppPage. Work is done through the passed
 * callbacks, and several of them take a reply that writes back into local state or shows a toast.
 * Hiding the launcher icon depends on notifications: requestHiddenMode rechecks them, then opens
 * the confirmation, launches the runtime permission request, or opens system notification
 * settings. A resume observer keeps the notification flag current.
 */
package com.welrovel.app.ui.screens

import android.Manifest
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.data.AppLanguage
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.ThemeMode
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.SettingRow
import com.welrovel.app.ui.components.ToggleRow
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.ui.theme.WelroVelColors
import com.welrovel.app.util.BiometricHelper
import com.welrovel.app.util.PermissionUtils

@Composable
fun SettingsScreen(
    settings: AppSettings,
    onBack: () -> Unit,
    onTheme: (ThemeMode) -> Unit,
    onLanguage: (AppLanguage) -> Unit,
    onPinChange: () -> Unit,
    onBiometric: (Boolean) -> Unit,
    onRegenerateRecoveryCode: ((String) -> Unit) -> Unit,
    onHidden: (Boolean, (Boolean) -> Unit) -> Unit,
    onPermissions: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onUnmanage: (() -> Unit) -> Unit,
) {
    val colors = LocalWelroVelColors.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Checked once per composition lifetime and, unlike notifications, not rechecked on resume.
    val biometricAvailable = remember { BiometricHelper.canAuthenticate(context) }
    // These flags are kept as MutableState objects rather than delegated vars, so child
    // composables can read and write the same instances.
    val showRegenerateDialog = remember { mutableStateOf(false) }
    val newRecoveryCode = remember { mutableStateOf<String?>(null) }
    val showHiddenDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    val showUnmanageDialog = remember { mutableStateOf(false) }
    // Every dismissal path resets this to empty, so the unmanage dialog always reopens with a
    // blank field.
    val unmanageConfirmText = remember { mutableStateOf("") }
    // Handed to UnmanageDialogButtons; while it is true, the final unmanaged dialog at the end is
    // shown.
    val unmanaged = remember { mutableStateOf(false) }
    // The initial read. It is refreshed on ON_RESUME, by the permission launcher's result, and by
    // requestHiddenMode.
    val notificationGranted = remember { mutableStateOf(PermissionUtils.areNotificationsEnabled(context)) }
    // Short toasts built on the composition's context, used for every result message on this page.
    val toast: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    // Hiding the icon needs notifications (the way back in); once granted the confirmation opens.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notificationGranted.value = granted
        // On denial the flag stays false and only a toast explains why; the confirmation opens
        // only after a grant.
        if (granted) showHiddenDialog.value = true else toast(I18n.t("请先允许通知，才能隐藏图标"))
    }
    // Same resume pattern as the protection page; the disposable returned is what this effect runs
    // on disposal.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) notificationGranted.value = PermissionUtils.areNotificationsEnabled(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    AppPage(I18n.t("设置"), onBack) {
        // The value returned by SettingsScreenContent is invoked with AppPage's content receiver
        // as its argument.
        SettingsScreenContent(
            settings, colors, onTheme, context, onLanguage, onPinChange, biometricAvailable, onBiometric,
            showRegenerateDialog, notificationLauncher, onHidden, toast, onPermissions, notificationGranted,
            showHiddenDialog, showAboutDialog, showUnmanageDialog,
        )(this)
    }

    // Confirming closes this dialog first and then asks for a new code. The reply stores that
    // code, which opens the code dialog below.
    if (showRegenerateDialog.value) {
        AlertDialog(
            onDismissRequest = { showRegenerateDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showRegenerateDialog.value = false
                    onRegenerateRecoveryCode { code -> newRecoveryCode.value = code }
                }) { with(GenerateLabel(colors)) { Content() } }
            },
            dismissButton = { TextButton(onClick = { showRegenerateDialog.value = false }) { with(CancelLabel(colors)) { Content() } } },
            title = { Text(I18n.t("重新生成恢复码？"), fontWeight = FontWeight.Bold) },
            text = { Text(I18n.t("旧的恢复码会立即失效，新恢复码只显示一次。"), fontSize = 12.sp) },
        )
    }

    // Shown once; only "noted" closes it.
    newRecoveryCode.value?.let { code ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { newRecoveryCode.value = null }) { NotedLabel(colors) } },
            title = { Text(I18n.t("新的恢复码"), fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // The code is shown exactly as received, with no grouping or formatting.
                    Text(code, color = colors.primary, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 4.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(I18n.t("只显示这一次，请抄在安全的地方。恢复码只能重置 PIN。"), color = colors.muted, fontSize = 12.sp)
                }
            },
        )
    }

    // The confirmation only closes itself and calls onHidden(true); the toast shown depends on the
    // ok flag the reply passes back.
    if (showHiddenDialog.value) {
        AlertDialog(
            onDismissRequest = { showHiddenDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showHiddenDialog.value = false
                    onHidden(true) { ok -> toast(if (ok) I18n.t("桌面图标已隐藏") else I18n.t("隐藏失败，请稍后重试")) }
                }) { Text(I18n.t("开启"), color = colors.primary) }
            },
            dismissButton = { TextButton(onClick = { showHiddenDialog.value = false }) { with(CancelLabel(colors)) { Content() } } },
            title = { Text(I18n.t("隐藏桌面图标？"), fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    I18n.t("开启后桌面和应用抽屉里的图标会消失。\n\n重新进入：\n") + I18n.t("1. 点通知栏「设备守护中」\n") +
                        I18n.t("2. 系统设置 → 无障碍 → 时间约定 → 设置\n\n") + I18n.t("系统设置 → 应用里仍然可以看到「时间约定」。"),
                    fontSize = 12.sp,
                )
            },
        )
    }

    if (showAboutDialog.value) {
        // Package info is read again on every recomposition while the dialog is open.
        val (versionName, versionCode) = appVersion(context)
        // The joined text ends in blank lines, so trimEnd removes the trailing newlines before
        // display.
        AlertDialog(
            onDismissRequest = { showAboutDialog.value = false },
            confirmButton = { TextButton(onClick = { showAboutDialog.value = false }) { Text(I18n.t("知道了"), color = colors.primary) } },
            dismissButton = {
                TextButton(onClick = { showAboutDialog.value = false; onCheckForUpdates() }) { Text(I18n.t("检查更新"), color = colors.primary) }
            },
            title = { Text(I18n.t("关于时间约定"), fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    (I18n.t("版本 {0}（versionCode {1}）\n\n", versionName, versionCode) + I18n.t("本地优先运行；开启远程家长端后才会联网。\n") +
                        I18n.t("已包含：引导、PIN / 生物识别、计时引擎、按次与临时计时、应用限额、\n") + I18n.t("全屏锁定与家长解锁、语音提醒、防护状态。\n\n")).trimEnd(),
                    fontSize = 12.sp,
                )
            },
        )
    }

    // The confirm side is handed the typed-text state together with the dialog and unmanaged
    // flags. Dismissing clears the typed text along with closing the dialog.
    if (showUnmanageDialog.value) {
        AlertDialog(
            onDismissRequest = { showUnmanageDialog.value = false; unmanageConfirmText.value = "" },
            confirmButton = { UnmanageDialogButtons(onUnmanage, unmanageConfirmText, showUnmanageDialog, unmanaged, colors).Content() },
            dismissButton = {
                TextButton(onClick = { showUnmanageDialog.value = false; unmanageConfirmText.value = "" }) {
                    // Cancelling clears the text as well, matching the outside-tap dismissal.
                    with(UnmanageCancelLabel(colors)) { Content() }
                }
            },
            title = { Text(I18n.t("解除管控"), color = colors.danger, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(
                        I18n.t("解除后会：\n") + I18n.t("· 恢复桌面图标、停用设备管理器\n") + I18n.t("· 清空今日用量、规则和全部录音\n") +
                            I18n.t("· 停止锁定与提醒\n\n") + I18n.t("请在下面输入「确认解除」。"),
                        fontSize = 12.sp,
                    )
                    // The field only records what is typed; it does not check it against the
                    // required phrase.
                    OutlinedTextField(
                        value = unmanageConfirmText.value,
                        onValueChange = { unmanageConfirmText.value = it },
                        singleLine = true,
                        placeholder = { Text(I18n.t("确认解除")) },
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            },
        )
    }

    // Cannot be dismissed from outside. The only button clears the flag and leaves the page
    // through onBack, and the message depends on whether RemoteSync still reports a revocation
    // pending.
    if (unmanaged.value) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { unmanaged.value = false; onBack() }) { Text(I18n.t("知道了"), color = colors.primary) } },
            title = { Text(I18n.t("已解除管控"), fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    if (RemoteSync.revocationPending(context)) I18n.t("本地管控已停止，规则和录音已清空。如有远程绑定，设备联网后会撤销。请等家长端确认解绑后再卸载。")
                    else I18n.t("桌面图标已恢复，设备管理器已停用，规则和录音已清空。建议卸载 App 以彻底移除。"),
                    fontSize = 12.sp,
                )
            },
        )
    }
}

/**
 * A null versionName becomes "". PackageInfoCompat returns the long version code on every API
 * level, so a package with name null and code 42 gives ("", 42).
 */
private fun appVersion(context: Context): Pair<String, Long> {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    return (info.versionName ?: "") to PackageInfoCompat.getLongVersionCode(info)
}

@Composable
internal fun LanguageChoice(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = LocalWelroVelColors.current
    // clip comes before background and clickable, so both the fill and the click ripple follow the
    // rounded corners. A selected choice gets a tinted fill and a 2dp primary border; otherwise it
    // gets the surface fill and a 1dp line border.
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) colors.primary.copy(alpha = 0.12f) else colors.surface)
            .border(if (selected) 2.dp else 1.dp, if (selected) colors.primary else colors.line, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label colour follows the same selection state as the border.
        Text(label, color = if (selected) colors.primary else colors.onSurface, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The privacy card's row: anonymous usage statistics on or off. */
@Composable
internal fun AnalyticsToggleRow() {
    // Seeded from Analytics once, on first composition.
    var enabled by remember { mutableStateOf(Analytics.enabled) }
    ToggleRow(Icons.Rounded.BarChart, I18n.t("匿名使用统计"), I18n.t("发送功能使用和设备环境信息。关闭后清空待发送记录。"), enabled) { on ->
        Analytics.setEnabled(on)
        // The value is read back from Analytics rather than taken from on, so the switch shows
        // whatever state Analytics actually ended up in.
        enabled = Analytics.enabled
    }
}

/** The anti-bypass card: hidden launcher icon and the permission page. */
@Composable
internal fun AntiBypassRows(
    settings: AppSettings,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    onHidden: (Boolean, (Boolean) -> Unit) -> Unit,
    toast: (String) -> Unit,
    onPermissions: () -> Unit,
    notificationGranted: MutableState<Boolean>,
    showHiddenDialog: MutableState<Boolean>,
) {
    // The subtitle tells the user whether notifications still have to be enabled before hiding can
    // be turned on.
    ToggleRow(
        Icons.Rounded.VisibilityOff,
        I18n.t("隐藏桌面图标"),
        if (notificationGranted.value) I18n.t("从通知或系统设置进入") else I18n.t("需要先开启通知（点开关会引导）"),
        settings.hiddenMode,
    ) { on ->
        // Hiding goes through the notification check and a confirmation; showing again is direct.
        if (on) requestHiddenMode(notificationLauncher, context, notificationGranted, showHiddenDialog)
        else onHidden(false) { ok -> toast(if (ok) I18n.t("已恢复桌面图标") else I18n.t("恢复失败，请稍后重试")) }
    }
    // Always shown; it only forwards the click to onPermissions.
    SettingRow(Icons.Rounded.Shield, I18n.t("权限设置"), I18n.t("打开权限页重新检查"), onClick = onPermissions)
}

@Composable
internal fun RowScope.EnableNotificationsLabel(colors: WelroVelColors) {
    // Declared on RowScope, so it can only be placed in a row-scoped slot such as a button's
    // content.
    Text(I18n.t("去开启"), color = colors.warning, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun AboutRows(showAboutDialog: MutableState<Boolean>) {
    val context = LocalContext.current
    // Only the version name is shown here; the version code appears in the about dialog.
    SettingRow(Icons.Rounded.Info, I18n.t("关于时间约定"), I18n.t("版本 {0}", appVersion(context).first), onClick = { showAboutDialog.value = true })
}

/** Opens the hide confirmation when notifications are on, else asks for them first. */
internal fun requestHiddenMode(
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    notificationGranted: MutableState<Boolean>,
    showHiddenDialog: MutableState<Boolean>,
) {
    // Rechecked before acting, because the stored flag may be stale if notifications changed while
    // the page stayed resumed.
    notificationGranted.value = PermissionUtils.areNotificationsEnabled(context)
    when {
        notificationGranted.value -> showHiddenDialog.value = true
        // On API 33 and up notifications are a runtime permission and can be requested here, with
        // the result handled by the launcher above. Below that, system settings open instead;
        // returning only refreshes the flag through ON_RESUME, so the user must flip the switch
        // again to reach the confirmation.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        else -> PermissionUtils.openNotificationSettings(context)
    }
}
