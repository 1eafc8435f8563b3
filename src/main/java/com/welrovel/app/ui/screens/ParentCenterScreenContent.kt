/*
 * Draws the body of the parent center as a run of blocks inside the caller's Column: a hero block
 * with today's usage and the running-period progress, the ad-hoc timer card, four function tiles
 * in two rows, a card of settings rows, and the device-admin switch card. Every figure arrives
 * precomputed from ParentCenterScreen, so this class only formats values and chooses texts.
 * Navigation lambdas and dialog flags are passed straight to child blocks. A tap therefore leaves
 * the class either as a route change or as a flag that ParentCenterScreen turns into a dialog.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.R
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.ThemeMode
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.ProgressBar
import com.welrovel.app.ui.components.grainOverlay
import com.welrovel.app.ui.theme.WelroVelColors
import com.welrovel.app.ui.theme.heroBrush
import kotlinx.coroutines.CoroutineScope

/**
 * Content block for a Column, so Row-scoped modifiers such as weight resolve inside the Rows
 * below. Plain fields are fixed when the instance is built. The MutableState fields are read
 * during composition, so changing them recomposes this content.
 */
internal class ParentCenterScreenContent(
    private val settings: AppSettings,
    private val usedMinutes: Int,
    private val colors: WelroVelColors,
    private val progress: Float,
    private val sessionsMode: Boolean,
    private val timeState: TimeState,
    private val limitSeconds: Int,
    private val isGrace: Boolean,
    private val remainingMinutes: Int,
    private val percent: Int,
    private val toast: (String) -> Unit,
    private val showAdhocDialog: MutableState<Boolean>,
    private val onRules: () -> Unit,
    private val onAppLimits: () -> Unit,
    private val onReport: () -> Unit,
    private val protectionIssues: Int,
    private val onProtection: () -> Unit,
    private val voiceSummary: String,
    private val onVoice: () -> Unit,
    private val context: Context,
    private val onRewards: () -> Unit,
    private val onSettings: () -> Unit,
    private val onAdvanced: () -> Unit,
    private val remoteStatus: MutableState<RemoteSync.Status>,
    private val showRemoteDialog: MutableState<Boolean>,
    private val showResetDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val deviceOwnerOn: MutableState<Boolean>,
    private val deviceAdminOn: MutableState<Boolean>,
    private val adminBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Spacer(Modifier.height(6.dp))

        // Modifier order matters here. clip comes before background, so the brush and the grain
        // fill only the rounded 22 dp shape. padding comes last, so the content sits inside the
        // coloured area.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(heroBrush())
                .grainOverlay()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The illustrated greeting row appears only for the KIDS theme; other themes start
            // straight at the usage line.
            if (settings.themeMode == ThemeMode.KIDS) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text whatever width the fixed 132 dp image leaves.
                    Text(I18n.t("陪孩子一起养成好习惯"), color = colors.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Image(
                        painterResource(R.drawable.tp_kids_parent_hero),
                        null,
                        Modifier.size(132.dp, 96.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // The right-hand label follows sessionsMode from the TimeState. It shows either a
            // session count or the daily limit in whole minutes; for example, limitSeconds 5400
            // passes 90 to formatMinutes.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(I18n.t("今天已用"), color = colors.onSurface.copy(0.65f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (sessionsMode) I18n.t("每天 {0} 次", timeState.sessionsPerDay) else I18n.t("限额 {0}", formatMinutes(limitSeconds / 60)),
                    color = colors.onSurface.copy(0.55f),
                    fontSize = 9.5.sp,
                )
            }
            // usedMinutes is the total use today, not just the running period, so it can differ
            // from what the bar shows.
            Text(I18n.t("{0} 分钟", usedMinutes), color = colors.onSurface, fontSize = 31.sp, fontWeight = FontWeight.ExtraBold)
            // progress arrives already clamped to 0..1 by the caller.
            ProgressBar(progress, trackColor = colors.onSurface.copy(0.12f), color = colors.onSurface.copy(0.85f))
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Order matters: a grace unlock wins over every sessions state, and BREAK is
                // checked before SESSIONS_DONE. Outside sessions mode only the plain
                // remaining-time text is shown.
                Text(
                    when {
                        isGrace -> I18n.t("家长解锁中 · 本次亮屏不计时")
                        sessionsMode && timeState.reason == LockReason.BREAK -> I18n.t("休息中")
                        sessionsMode && timeState.reason == LockReason.SESSIONS_DONE -> I18n.t("今日次数已用完")
                        // remainingMinutes is rounded down by the caller, so 119 seconds left
                        // reads as 1 minute, and anything under 60 seconds reads as 0.
                        sessionsMode -> I18n.t("本次剩余 {0}", formatMinutes(remainingMinutes))
                        else -> I18n.t("剩余 {0}", formatMinutes(remainingMinutes))
                    },
                    color = colors.onSurface.copy(0.6f),
                    fontSize = 9.5.sp,
                )
                // percent is progress times 100, rounded, so 0.333 shows 33% and a zero limit
                // shows 0%.
                Text("$percent%", color = colors.onSurface.copy(0.6f), fontSize = 9.5.sp)
            }
        }

        Spacer(Modifier.height(10.dp))
        AppCard(elevation = 13.dp) {
            // The card gets showAdhocDialog, so its button only raises the flag; the dialog itself
            // is drawn by ParentCenterScreen.
            ParentCenterAdhocCardContent(timeState, showAdhocDialog, toast, colors)
        }

        Spacer(Modifier.height(10.dp))
        // Both tiles take weight(1f), so they split the row width evenly after the 9 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            // The subtitle follows settings.limitMode, the saved rule, while the hero block
            // follows the TimeState's mode. In sessions mode, weekdays of 3 × 20 with weekends of
            // 4 × 30 add the weekend part, and equal values leave the suffix empty. In minute mode
            // the hours are whole hours rounded down, so 150 minutes shows 2h.
            FunctionCard(
                icon = Icons.Rounded.Bedtime,
                title = I18n.t("时长规则"),
                subtitle = if (settings.limitMode == LimitMode.SESSIONS) {
                    // Weekend suffix only when weekend sessions differ from weekdays
                    val weekendSuffix = if (settings.weekendSessionsPerDay == settings.sessionsPerDay && settings.weekendMinutesPerSession == settings.minutesPerSession) ""
                    else I18n.t(" · 周末 {0}×{1} 分", settings.weekendSessionsPerDay, settings.weekendMinutesPerSession)
                    // {2} takes the weekend suffix, which is either empty or starts with its own
                    // separator.
                    I18n.t("按次 {0} × {1} 分{2}", settings.sessionsPerDay, settings.minutesPerSession, weekendSuffix)
                } else I18n.t("工作日 {0}h · 周末 {1}h", settings.weekdayLimitMinutes / 60, settings.weekendLimitMinutes / 60),
                color = colors.primary,
                modifier = Modifier.weight(1f),
                onClick = onRules,
            )
            // Counts the entries in settings.appLimits; an empty collection shows the not-set text
            // instead of 0.
            FunctionCard(
                icon = Icons.Rounded.GridView,
                title = I18n.t("应用限额"),
                subtitle = if (settings.appLimits.isEmpty()) I18n.t("还没有设置") else I18n.t("{0} 个应用", settings.appLimits.size),
                color = Color(0xFF8B5CF6),
                modifier = Modifier.weight(1f),
                onClick = onAppLimits,
            )
        }

        Spacer(Modifier.height(9.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            // This is the same total as the headline minutes, from totalUsedSeconds / 60.
            FunctionCard(
                icon = Icons.Rounded.BarChart,
                title = I18n.t("使用报告"),
                subtitle = I18n.t("今日已用 {0} 分钟", timeState.totalUsedSeconds / 60),
                color = colors.success,
                modifier = Modifier.weight(1f),
                onClick = onReport,
            )
            // protectionIssues is the count read by ProtectionChecks on first show and on each
            // resume. 0 gives the success colour; any other count gives the warning colour.
            FunctionCard(
                icon = Icons.Rounded.Lock,
                title = I18n.t("防护状态"),
                subtitle = if (protectionIssues == 0) I18n.t("全部正常") else I18n.t("{0} 项待处理", protectionIssues),
                color = if (protectionIssues == 0) colors.success else colors.warning,
                modifier = Modifier.weight(1f),
                onClick = onProtection,
            )
        }

        Spacer(Modifier.height(10.dp))
        // The rows receive remoteStatus and both dialog flags, so a row tap opens the remote or
        // reset dialog drawn in ParentCenterScreen.
        AppCard(elevation = 4.dp) {
            ParentCenterScreenRows(voiceSummary, onVoice, context, settings, onRules, timeState, onRewards, onSettings, onAdvanced, remoteStatus, showRemoteDialog, showResetDialog)
        }

        Spacer(Modifier.height(10.dp))
        AppCard(elevation = 14.dp) {
            // with supplies the card instance as the dispatch receiver for its ColumnScope.Content
            // extension, whose column receiver comes from the AppCard content lambda. The three
            // admin flags are the same objects that ParentCenterScreen refreshes on resume.
            with(ParentCenterDeviceAdminCardContent(colors, context, scope, deviceOwnerOn, deviceAdminOn, adminBusy)) { Content() }
        }

        Spacer(Modifier.height(24.dp))
    }
}
