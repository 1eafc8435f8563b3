/*
 * Shows an app-update prompt as a Compose dialog and lets the user start or retry the install,
 * postpone it, or quit the app. AppUpdateDialog treats a null onDismiss as a forced update, sets
 * the dismiss rules and the outer layout, then hands everything to UpdateCard. UpdateCard derives
 * its title, message, status line and button states from info and the current progress value, and
 * only calls onInstall or onDismiss; it never downloads anything itself. The caller supplies each
 * new progress value, and the dialog keeps no state of its own. activityOf walks the context chain
 * so the forced variant's quit button can close the task.
 */
package com.welrovel.app.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welrovel.app.i18n.I18n.t
import com.welrovel.app.remote.AppUpdate
import com.welrovel.app.remote.UpdateInstaller
import com.welrovel.app.ui.theme.LocalWelroVelColors

/**
 * 版本更新对话框。
 *
 * - onDismiss == null：强制更新，不可通过点空白或系统返回关闭，用户只能"立即更新"或退出应用。
 * - onDismiss != null：普通可选更新，可"稍后提醒"关闭；下载中暂不可通过点空白或系统返回关闭。
 *
 * 此处只做展示与交互，下载与安装交给 [onInstall]。
 */
@Composable
fun AppUpdateDialog(
    info: AppUpdate.Info,
    onDismiss: (() -> Unit)?,
    progress: UpdateInstaller.Progress = UpdateInstaller.Progress.Idle,
    onInstall: () -> Unit,
) {
    // Forced mode comes only from onDismiss being null; there is no separate flag, so passing any
    // lambda makes the update optional.
    val forced = onDismiss == null
    val colors = LocalWelroVelColors.current
    val downloading = progress is UpdateInstaller.Progress.Downloading
    // The safe call means a dismiss request in forced mode does nothing, even apart from the
    // disabled back-press and outside-click properties.
    Dialog(
        onDismissRequest = { onDismiss?.invoke() },
        properties = DialogProperties(
            // 强制更新：不可被点空白 / 系统返回绕过；可选更新：下载中暂不可退出，其余可关
            dismissOnBackPress = if (forced) false else !downloading,
            dismissOnClickOutside = if (forced) false else !downloading,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // usePlatformDefaultWidth is false, so each branch sizes itself: forced mode fills the
        // window with an opaque backdrop and a card up to 520dp wide, while the optional mode
        // floats a card up to 460dp wide.
        if (forced) {
            // 强制更新用全屏不透明背景承载，避免底下主界面字符透出
            Box(
                modifier = Modifier.fillMaxSize().background(colors.background),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(24.dp),
                    shape = RoundedCornerShape(28.dp),
                    color = colors.surface,
                    shadowElevation = 10.dp,
                ) {
                    UpdateCard(info, forced, progress, onInstall, onDismiss = null)
                }
            }
        } else {
            Surface(
                modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth().padding(24.dp),
                shape = RoundedCornerShape(28.dp),
                color = colors.surface,
                shadowElevation = 10.dp,
            ) {
                UpdateCard(info, forced, progress, onInstall, onDismiss)
            }
        }
    }
}

@Composable
private fun UpdateCard(
    info: AppUpdate.Info,
    forced: Boolean,
    progress: UpdateInstaller.Progress,
    onInstall: () -> Unit,
    onDismiss: (() -> Unit)?,
) {
    val colors = LocalWelroVelColors.current
    val context = LocalContext.current
    // Example: name "2.1.0" with code 21 gives "v2.1.0（21）"; a blank name falls back to the
    // translated template with the code only.
    val versionText = if (info.latestVersionName.isNotBlank())
        "v${info.latestVersionName}（${info.latestVersionCode}）" else t("版本 {0}", info.latestVersionCode)
    val downloading = progress is UpdateInstaller.Progress.Downloading
    val verifying = progress is UpdateInstaller.Progress.Verifying
    // Failed and Idle count as not working, so after a failure the button is enabled again and
    // becomes the retry action.
    val working = downloading || verifying
    val hasUrl = info.downloadUrl.isNotBlank()
    // This when expression has no else branch, so any new Progress case must be handled here for
    // the code to compile.
    val buttonText = when (progress) {
        is UpdateInstaller.Progress.Downloading ->
            progress.percent?.let { t("下载中 {0}%", it) } ?: t("下载中…")
        is UpdateInstaller.Progress.Verifying -> t("正在校验…")
        is UpdateInstaller.Progress.Failed -> t("重试")
        // A blank URL leaves canInstall false, so this label shows on a disabled button.
        UpdateInstaller.Progress.Idle -> if (hasUrl) t("立即更新") else t("更新地址不可用")
    }
    // 下载/校验进行中按钮禁用
    val canInstall = hasUrl && !working
    Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BrandMark(size = 56.dp)
        Text(
            when {
                // Offline wording takes precedence over forced wording in both the title and the
                // message, but the buttons still follow forced.
                info.offline -> t("联网后请更新")
                forced -> t("需要更新后才能继续")
                else -> t("发现新版本")
            },
            style = MaterialTheme.typography.titleLarge,
            color = colors.onSurface,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            when {
                info.offline -> t("暂时无法检查更新。你仍可使用本地家长功能。")
                forced -> t("当前版本已停止服务，请安装 {0}。", versionText)
                else -> t("新版本 {0} 已发布，建议尽快更新。", versionText)
            },
            fontSize = 13.sp,
            color = colors.muted,
            textAlign = TextAlign.Center,
        )
        // The notes panel is drawn only when the notes are non-blank.
        if (info.notes.isNotBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = colors.background,
            ) {
                Text(
                    info.notes,
                    modifier = Modifier.padding(14.dp),
                    fontSize = 12.sp,
                    color = colors.muted,
                )
            }
        }
        // 进度 / 错误提示（安全校验结果通过文案告知用户）
        when (progress) {
            is UpdateInstaller.Progress.Failed -> Text(
                progress.message,
                fontSize = 12.sp,
                color = colors.danger,
                textAlign = TextAlign.Center,
            )
            is UpdateInstaller.Progress.Verifying -> Text(
                t("正在校验安装包签名与版本…"),
                fontSize = 12.sp,
                color = colors.muted,
            )
            is UpdateInstaller.Progress.Downloading -> Text(
                t("下载完成后会自动校验签名，校验通过才会打开安装器。"),
                fontSize = 12.sp,
                color = colors.muted,
                textAlign = TextAlign.Center,
            )
            // In Idle, the danger-coloured warning appears only when the URL is blank; otherwise
            // no status line is drawn.
            UpdateInstaller.Progress.Idle -> if (info.downloadUrl.isBlank()) {
                Text(
                    t("更新地址未通过安全校验，请前往官网下载最新版本。"),
                    fontSize = 12.sp,
                    color = colors.danger,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The same onInstall callback serves both the first attempt and a retry after Failed.
        PrimaryButton(
            text = buttonText,
            onClick = onInstall,
            modifier = Modifier.padding(top = 4.dp),
            enabled = canInstall,
        )
        // 安全提示：告知用户将校验包名/版本/签名
        if (hasUrl && !working) Text(
            t("安装包将校验包名、版本号与签名，校验失败会自动拒绝安装。"),
            fontSize = 11.sp,
            color = colors.muted,
            textAlign = TextAlign.Center,
        )
        // Forced mode always offers quit, even during download or verification; optional mode
        // hides its dismiss button while working, matching the dialog's disabled back-press and
        // outside-click dismissal.
        if (forced) {
            // If no Activity is found in the context chain, the quit button does nothing.
            SecondaryButton(t("退出应用"), { activityOf(context)?.finishAndRemoveTask() })
        } else if (onDismiss != null && !working) {
            SecondaryButton(
                if (info.offline) t("继续使用本地功能") else t("稍后提醒"),
                onDismiss,
            )
        }
    }
}

/**
 * Unwraps nested ContextWrapper layers through baseContext until an Activity appears, and returns
 * null when the chain ends at a context that is not a wrapper. Example: a ContextThemeWrapper
 * around an Activity takes one unwrap step.
 */
private fun activityOf(context: Context): Activity? {
    var c = context
    while (c is ContextWrapper) {
        // The Activity check comes before unwrapping because an Activity is itself a
        // ContextWrapper and would otherwise be skipped past.
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}
