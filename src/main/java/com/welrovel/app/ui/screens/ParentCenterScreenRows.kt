/*
 * Builds the seven tappable rows of the parent center card, each with a localized title and a
 * summary taken from the passed-in state. Five rows pass clicks straight to caller callbacks. The
 * pairing and reset rows instead set shared MutableState flags that the caller watches to open
 * dialogs.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovel.app.data.AppSettings
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.ui.components.SettingRow

/** Settings-style rows of the parent center card. */
@Composable
internal fun ColumnScope.ParentCenterScreenRows(
    voiceSummary: String, onVoice: () -> Unit,
    context: Context,
    settings: AppSettings, onRules: () -> Unit,
    timeState: TimeState, onRewards: () -> Unit,
    onSettings: () -> Unit,
    onAdvanced: () -> Unit,
    remoteStatus: MutableState<RemoteSync.Status>, showRemoteDialog: MutableState<Boolean>,
    showResetDialog: MutableState<Boolean>,
) {
    SettingRow(Icons.Rounded.Mic, I18n.t("语音提醒"), voiceSummary, onClick = onVoice)
    // The summary reflects remoteStatus as last loaded. The click reloads it from
    // RemoteSync.status(context) before raising showRemoteDialog, so the dialog opens with fresh
    // pairing state.
    SettingRow(Icons.Rounded.Cloud, I18n.t("扫码绑定"),
        if (!remoteStatus.value.paired) I18n.t("未生成 · 点击生成邀请码") else I18n.t("已绑定家长端"),
        onClick = { remoteStatus.value = RemoteSync.status(context); showRemoteDialog.value = true })
    // Both branches show the configured start and end times via formatClock; only the on/off label
    // differs, so the window stays visible while bedtime is off.
    SettingRow(Icons.Rounded.Bedtime, I18n.t("睡觉时间"),
        (if (settings.bedtimeEnabled) I18n.t("已开启 · {0} – {1}", formatClock(settings.bedtimeStartMinutes), formatClock(settings.bedtimeEndMinutes)) else I18n.t("已关闭 · {0} – {1}", formatClock(settings.bedtimeStartMinutes), formatClock(settings.bedtimeEndMinutes))), onClick = onRules)
    // Shows today's used count against the limit from timeState, for example 2/3.
    SettingRow(Icons.Rounded.PlayArrow, I18n.t("加时记录"),
        I18n.t("今日 {0}/{1} 次", timeState.rewardsUsed, timeState.rewardsLimit), onClick = onRewards)
    // This row only raises the confirmation flag; the reset itself is done by whatever reacts to
    // showResetDialog.
    SettingRow(Icons.Rounded.RestartAlt, I18n.t("今日重置"), I18n.t("清零今日用量与次数，并结束临时计时"), onClick = { showResetDialog.value = true })
    SettingRow(Icons.Rounded.Settings, I18n.t("设置"), I18n.t("配色 · 隐身 · PIN"), onClick = onSettings)
    SettingRow(Icons.Rounded.Security, I18n.t("高级"), I18n.t("加固模式 · Device Owner"), onClick = onAdvanced)
}
