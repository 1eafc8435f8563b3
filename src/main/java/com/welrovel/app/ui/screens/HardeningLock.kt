/*
 * Renders the full-screen lock shown when a TimeState reports a lock. It picks a title and
 * subtitle from the lock reason, shows today's used and remaining time, and offers buttons that
 * hand control back to the caller through callbacks. A voice cue for the current reason plays when
 * the screen enters composition while locked, and again whenever the locked flag or the reason
 * changes; a button can also replay it. title and subtitle map each LockReason to localized text
 * and fall back to a default for reasons they do not list. minutes and timeText format the second
 * counts and minute-of-day values those texts use.
 */
package com.welrovel.app.ui.screens

import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.AppSettings
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.BrandMark
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.components.StatusChip
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.ui.theme.heroBrush
import com.welrovel.app.ui.theme.lockBrush
import com.welrovel.app.util.EmergencyAccess
import com.welrovel.app.util.HardeningManager
import java.util.Locale

/**
 * The screen never unlocks anything itself. Each callback is passed straight to a button, so the
 * caller decides what unlocking, parent verification and leaving a message actually do. The dial
 * button is the only action handled here.
 */
@Composable
fun HardeningLockScreen(
    settings: AppSettings,
    timeState: TimeState,
    onUnlockOnly: () -> Unit,
    onParentUnlock: () -> Unit,
    onLeaveMessage: () -> Unit,
) {
    val colors = LocalWelroVelColors.current
    val context = LocalContext.current
    // Keying the effect on locked and reason means a reason change while still locked replays the
    // cue. Recompositions caused by other TimeState fields, such as ticking counters, do not
    // replay it.
    LaunchedEffect(timeState.locked, timeState.reason) {
        if (timeState.locked) VoicePlayer.playLockCue(context, timeState.reason, settings.voicePlayWhenSilent)
    }
    // Back presses are swallowed while the lock screen is shown.
    BackHandler(enabled = true) { }

    // background is applied before the system-bar paddings, so the gradient also fills the area
    // under the status and navigation bars while the content stays inset. Vertical scrolling keeps
    // the lower buttons reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(lockBrush())
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandMark(34.dp)
            Spacer(Modifier.width(9.dp))
            Text(I18n.t("时间约定"), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(8.dp))
            StatusChip(I18n.t("管控中"))
        }
        Spacer(Modifier.height(34.dp))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Column(
                Modifier
                    .size(132.dp)
                    .clip(CircleShape)
                    .background(heroBrush()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Rounded.Bedtime, null, modifier = Modifier.size(52.dp), tint = colors.onSurface.copy(alpha = 0.82f))
            }
            Spacer(Modifier.height(18.dp))
            // Several titles contain a line break, and TextAlign.Center keeps both lines centred
            // under the icon.
            Text(title(timeState), color = colors.onSurface, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(8.dp))
            Text(subtitle(timeState), color = colors.onSurface.copy(alpha = 0.62f), fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(colors.surface.copy(alpha = 0.78f))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both values go through minutes, which truncates to whole minutes, so 59 seconds left
            // shows as 0 minutes.
            MetricRow(I18n.t("今日已用"), minutes(timeState.totalUsedSeconds))
            Spacer(Modifier.height(10.dp))
            MetricRow(I18n.t("剩余额度"), minutes(timeState.remainingSeconds))
        }
        Spacer(Modifier.height(20.dp))
        // The emergency window is opened before the dialer is launched, and it stays open even if
        // the launch fails. runCatching absorbs a failed startActivity, such as when no app
        // handles ACTION_DIAL. FLAG_ACTIVITY_NEW_TASK allows the launch when the composition
        // context is not an Activity. The trailing Unit gives the lambda the () -> Unit type that
        // onClick expects, instead of runCatching's Result.
        val emergencyDial = {
            EmergencyAccess.beginEmergencyWindow(context)
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_DIAL)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            Unit
        }

        // This button uses the same reason and silent-mode setting as the automatic cue, so it
        // replays exactly what was announced.
        OutlinedButton(
            onClick = { VoicePlayer.playLockCue(context, timeState.reason, settings.voicePlayWhenSilent) },
            modifier = Modifier.fillMaxWidth().height(38.dp),
            shape = RoundedCornerShape(999.dp)
        ) { Text(I18n.t("已播报当前约定"), fontSize = 11.sp) }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = onLeaveMessage,
            modifier = Modifier.fillMaxWidth().height(42.dp),
            shape = RoundedCornerShape(999.dp)
        ) { Text(I18n.t("告诉家长我需要使用"), fontSize = 12.sp) }
        Spacer(Modifier.height(10.dp))
        PrimaryButton(I18n.t("仅解锁本次（不计时）"), onUnlockOnly)
        Spacer(Modifier.height(9.dp))
        OutlinedButton(onParentUnlock, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(16.dp)) {
            Text(I18n.t("家长验证"), fontSize = 12.sp)
        }
        // The emergency button is only added on devices that report telephony, because there is
        // nothing to dial otherwise.
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Spacer(Modifier.height(9.dp))
            OutlinedButton(
                onClick = emergencyDial,
                modifier = Modifier.fillMaxWidth().height(42.dp),
                shape = RoundedCornerShape(16.dp)
            ) { Text(I18n.t("紧急呼叫"), color = colors.danger, fontSize = 11.5.sp) }
        }
        Spacer(Modifier.height(16.dp))
        // The device-owner check runs during composition, so the footer only changes when this
        // screen recomposes.
        Text(
            if (HardeningManager.isDeviceOwner(context)) I18n.t("加固模式已开启") else I18n.t("本地规则优先"),
            modifier = Modifier.fillMaxWidth(),
            color = colors.onSurface.copy(alpha = 0.45f),
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(18.dp))
    }
}

/**
 * Lays out a dimmed label on the left and its value on the right, pushed apart by SpaceBetween.
 */
@Composable
private fun MetricRow(label: String, value: String) {
    val colors = LocalWelroVelColors.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = colors.onSurface.copy(alpha = 0.58f), fontSize = 11.sp)
        Text(value, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
    }
}

/**
 * Any reason without its own branch falls through to the default title. For APP_LIMIT, the app
 * label fills the {0} placeholder, and a fixed fallback string is used when the label is null.
 */
private fun title(state: TimeState): String {
    return when (state.reason) {
        LockReason.BEDTIME -> I18n.t("现在是\n休息时间")
        LockReason.BEFORE_START -> I18n.t("还没到\n开始时间")
        LockReason.APP_LIMIT -> I18n.t("{0}\n今天用完了", state.limitedAppLabel ?: "这个应用")
        LockReason.TAMPER -> I18n.t("检测到时间\n被修改")
        LockReason.BREAK -> I18n.t("休息一下\n再继续")
        LockReason.SESSIONS_DONE -> I18n.t("今天的次数\n用完啦")
        LockReason.TIMER_ENDED -> I18n.t("时间到啦\n交给家长吧")
        LockReason.FORCED -> I18n.t("家长已锁定设备")
        else -> I18n.t("今天的时间\n用完啦")
    }
}

/**
 * TAMPER and FORCED share one text. SESSIONS_DONE has no branch here, so it shows the default text
 * with the daily remaining time. BREAK formats the seconds with an inner I18n.t call and then
 * places that result into the outer template. BEDTIME formats bedtimeEndMinutes through timeText,
 * so 420 becomes 07:00.
 */
private fun subtitle(state: TimeState): String {
    return when (state.reason) {
        LockReason.BEDTIME -> I18n.t("{0} 后可继续", state.bedtimeEndMinutes.timeText())
        LockReason.BEFORE_START -> I18n.t("{0} 后才能开始使用", state.playStartMinutes.timeText())
        LockReason.APP_LIMIT -> I18n.t("剩余 {0}", minutes(state.limitedAppRemainingSeconds))
        LockReason.TAMPER, LockReason.FORCED -> I18n.t("请家长解锁")
        LockReason.BREAK -> I18n.t("{0} 后可以开始下一段", I18n.t("{0} 秒", state.breakRemainingSeconds))
        LockReason.TIMER_ENDED -> I18n.t("这次计时结束了，请找家长解锁")
        else -> I18n.t("明天 00:00 重置 · 剩余 {0}", minutes(state.remainingSeconds))
    }
}

/**
 * Converts seconds to whole minutes by integer division and clamps negatives, so -120 becomes 0.
 * Examples: 3725 gives h=1, m=2 and the hours-and-minutes template; 3600 gives h=1, m=0 and the
 * hours-only template; 59 gives the minutes template with 0.
 */
internal fun minutes(seconds: Int): String {
    val total = (seconds / 60).coerceAtLeast(0)
    val h = total / 60
    val m = total % 60
    return when {
        h == 0 -> I18n.t("{0} 分钟", m)
        m == 0 -> I18n.t("{0} 小时", h)
        else -> I18n.t("{0} 小时 {1} 分钟", h, m)
    }
}

/**
 * Clamps a minute-of-day value to 0..1439, so 1440 shows 23:59 and negative values show 00:00.
 * 1290 becomes 21:30. Locale.US keeps ASCII digits regardless of the device locale.
 */
internal fun Int.timeText(): String = run {
    val m = coerceIn(0, 1439)
    "%02d:%02d".format(Locale.US, m / 60, m % 60)
}
