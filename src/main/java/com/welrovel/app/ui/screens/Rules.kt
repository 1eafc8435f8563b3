/*
 * Shows an editor for screen-time rules and returns the edited rules as a RuleConfig through a
 * callback. RulesScreen copies AppSettings into remembered local state once, clamping each number
 * to the range its stepper allows. The TOTAL or SESSIONS panel and the bedtime and start-time
 * cards then edit that state through StepperRow, TimeRow and the switches. Save folds the state
 * into effective values and passes them to onSave; this file stores nothing itself. formatMinutes
 * and formatClock turn minute counts into display text, and the bedtime window is read from
 * settings and passed through unchanged.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovel.app.R
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.data.ThemeMode
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.theme.LocalWelroVelColors

/**
 * Holds all rule edits in local state until save, so leaving through onBack discards them. Values
 * for both limit modes are kept side by side, so switching modes back and forth keeps edits made
 * in the other panel.
 */
@Composable
fun RulesScreen(
    settings: AppSettings,
    onBack: () -> Unit,
    onSave: (RuleConfig) -> Unit,
) {
    val colors = LocalWelroVelColors.current
    // Read once so the same starting limit seeds the weekday state, the custom flag and the custom
    // minutes.
    val initialWeekdayLimit = settings.weekdayLimitMinutes
    // remember has no keys, so each of these fields reads settings only on first composition;
    // later changes to settings do not reach this screen while it stays composed.
    var mode by remember { mutableStateOf(settings.limitMode) }
    var weekday by remember { mutableIntStateOf(initialWeekdayLimit) }
    var weekend by remember { mutableIntStateOf(settings.weekendLimitMinutes) }
    // The weekend switch starts on only when the stored limits differ. For example, 120 and 120
    // start it off, and 120 and 180 start it on.
    var weekendSeparate by remember {
        mutableStateOf(settings.weekendLimitMinutes != settings.weekdayLimitMinutes)
    }
    // The clamps match the stepper bounds below (1–20 sessions, 1–240 minutes), so the shown value
    // never starts outside what the buttons allow.
    var sessionsPerDay by remember { mutableIntStateOf(settings.sessionsPerDay.coerceIn(1, 20)) }
    var minutesPerSession by remember { mutableIntStateOf(settings.minutesPerSession.coerceIn(1, 240)) }
    // Starts on if either weekend session value differs from its weekday counterpart.
    var weekendSessionsSeparate by remember {
        mutableStateOf(
            settings.weekendSessionsPerDay != settings.sessionsPerDay ||
                settings.weekendMinutesPerSession != settings.minutesPerSession
        )
    }
    var weekendSessionsPerDay by remember {
        mutableIntStateOf(settings.weekendSessionsPerDay.coerceIn(1, 20))
    }
    var weekendMinutesPerSession by remember {
        mutableIntStateOf(settings.weekendMinutesPerSession.coerceIn(1, 240))
    }
    var breakMinutes by remember { mutableIntStateOf(settings.breakMinutes.coerceIn(0, 120)) }
    var bedtimeEnabled by remember { mutableStateOf(settings.bedtimeEnabled) }
    var playStartEnabled by remember { mutableStateOf(settings.playStartEnabled) }
    // Start times are minutes since midnight, so 0..1439 covers 00:00 to 23:59.
    var playStartMinutes by remember { mutableIntStateOf(settings.playStartMinutes.coerceIn(0, 1439)) }
    var weekendPlayStartMinutes by remember {
        mutableIntStateOf(settings.weekendPlayStartMinutes.coerceIn(0, 1439))
    }
    // Any starting limit other than 60, 120 or 180 opens in custom mode. For example, 90 sets
    // custom on and customMinutes to 90, while weekday keeps 90 unclamped but unused until a
    // preset is picked.
    var custom by remember { mutableStateOf(initialWeekdayLimit !in listOf(60, 120, 180)) }
    // The clamp matches the custom stepper's 1..720 range. A stored 0 becomes 1, and 900 becomes
    // 720.
    var customMinutes by remember { mutableIntStateOf(initialWeekdayLimit.coerceIn(1, 720)) }
    // The single weekday limit used for preset highlighting, the summary and save, whichever of
    // the two sources is active.
    val effectiveWeekdayLimit = if (custom) customMinutes else weekday
    // When the weekend session switch is off, weekend sessions follow the weekday values, even if
    // the weekend fields still hold older numbers.
    val effectiveWeekendSessionsPerDay = if (weekendSessionsSeparate) weekendSessionsPerDay else sessionsPerDay
    val effectiveWeekendMinutesPerSession = if (weekendSessionsSeparate) weekendMinutesPerSession else minutesPerSession
    // Mirrors the weekendLimitMinutes value built at save; it is used only for the analytics
    // event.
    val summaryWeekend = if (weekendSeparate) weekend else effectiveWeekdayLimit

    AppPage(I18n.t("时长规则"), onBack) {
        Spacer(Modifier.height(8.dp))
        // The illustrated banner appears only in the kids theme and does not affect the rules.
        if (settings.themeMode == ThemeMode.KIDS) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFFFFE7EF))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(I18n.t("一起守护时间约定"), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = colors.onSurface)
                    Text(I18n.t("玩得开心，休息也很重要"), fontSize = 11.sp, color = colors.muted)
                }
                Image(
                    painterResource(R.drawable.tp_kids_hourglass),
                    null,
                    Modifier.size(76.dp, 86.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.height(12.dp))
        }
        Text(I18n.t("每天可以玩多久？"), style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(6.dp))
        Text(I18n.t("修改后立即生效，不需要重启"), color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(14.dp))

        // Only the mode changes here, and each change is logged with the new mode's name. The
        // other mode's fields stay in state and are still sent at save.
        ModeSelector(mode) { mode = it; Analytics.log("rules_mode_change", mapOf("to_mode" to it.name)) }
        Spacer(Modifier.height(14.dp))

        if (mode == LimitMode.TOTAL) {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // A preset shows as selected only when custom is off and the effective limit
                // equals it. Tapping it also writes the value into weekend when weekends are not
                // separate, so the weekend field stays in step if the switch is turned on later.
                RulePresetCard("1", I18n.t("小时"), !custom && effectiveWeekdayLimit == 60, Modifier.weight(1f)) {
                    custom = false; weekday = 60; if (!weekendSeparate) weekend = 60
                }
                RulePresetCard("2", I18n.t("小时"), !custom && effectiveWeekdayLimit == 120, Modifier.weight(1f)) {
                    custom = false; weekday = 120; if (!weekendSeparate) weekend = 120
                }
            }
            Spacer(Modifier.height(9.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                RulePresetCard("3", I18n.t("小时"), !custom && effectiveWeekdayLimit == 180, Modifier.weight(1f)) {
                    custom = false; weekday = 180; if (!weekendSeparate) weekend = 180
                }
                // Switching to custom keeps whatever customMinutes already holds, which is the
                // clamped starting limit if the user has not edited it yet.
                RulePresetCard(I18n.t("自定义"), I18n.t("按分钟设置"), custom, Modifier.weight(1f)) { custom = true }
            }
            if (custom) {
                Spacer(Modifier.height(12.dp))
                AppCard(Modifier, 14.dp) {
                    RuleSummary(I18n.t("自定义时长"), formatMinutes(customMinutes))
                    Spacer(Modifier.height(11.dp))
                    StepperRow(I18n.t("每天总时长"), customMinutes, "min", 1, 720) { customMinutes = it }
                }
            }
            Spacer(Modifier.height(10.dp))
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(I18n.t("区分周末时长"), fontWeight = FontWeight.Bold)
                        Text(I18n.t("关闭时周末沿用同一时长"), color = colors.muted, fontSize = 10.sp)
                    }
                    // Turning the switch on seeds weekend with the current effective weekday limit
                    // so both start equal. Turning it off leaves weekend untouched, but save then
                    // ignores it.
                    Switch(weekendSeparate, { weekendSeparate = it; if (it) weekend = effectiveWeekdayLimit })
                }
                if (weekendSeparate) {
                    StepperRow(I18n.t("周末每天时长"), weekend, "min", 1, 720) { weekend = it }
                }
            }
        } else {
            AppCard {
                // The placeholder {0} is filled with the current session count by I18n.t.
                RuleSummary(I18n.t("按观看次数"), I18n.t("{0} 次 / 天", sessionsPerDay))
                Spacer(Modifier.height(11.dp))
                StepperRow(I18n.t("每天允许次数"), sessionsPerDay, "", 1, 20) { sessionsPerDay = it }
                StepperRow(I18n.t("每次最长时间"), minutesPerSession, "min", 1, 240) { minutesPerSession = it }
                StepperRow(I18n.t("两次之间最短休息"), breakMinutes, "min", 0, 120) { breakMinutes = it }
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(I18n.t("区分周末次数"), fontWeight = FontWeight.Bold)
                        Text(I18n.t("关闭时周末沿用工作日配置"), color = colors.muted, fontSize = 10.sp)
                    }
                    Switch(
                        weekendSessionsSeparate,
                        {
                            // When the switch is turned on, the weekend fields are copied from the
                            // current weekday values so they start equal. Turning it off keeps
                            // them, but save falls back to the weekday values.
                            weekendSessionsSeparate = it
                            if (it) {
                                weekendSessionsPerDay = sessionsPerDay
                                weekendMinutesPerSession = minutesPerSession
                            }
                        },
                    )
                }
                if (weekendSessionsSeparate) {
                    StepperRow(I18n.t("周末每天允许次数"), weekendSessionsPerDay, "", 1, 20) { weekendSessionsPerDay = it }
                    StepperRow(I18n.t("周末每次最长时间"), weekendMinutesPerSession, "min", 1, 240) { weekendMinutesPerSession = it }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(I18n.t("次数用完后锁定到第二天 00:00；家长仍可用 PIN 解锁本次亮屏。"), color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(10.dp))
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(I18n.t("开启睡眠时间"), fontWeight = FontWeight.Bold)
                    Text(I18n.t("启动、亮屏、计时需要在这段时间期间都暂停"), color = colors.muted, fontSize = 10.sp)
                }
                Switch(bedtimeEnabled, { bedtimeEnabled = it })
            }
            if (bedtimeEnabled) {
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.line.copy(alpha = 0.35f))
                        .padding(9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("🌙", fontSize = 24.sp)
                    Spacer(Modifier.width(10.dp))
                    // The bedtime window is shown from settings only; this screen offers no
                    // control to change it.
                    Text(I18n.t("平时与周末都睡前暂停\n${formatClock(settings.bedtimeStartMinutes)} 到次日 ${formatClock(settings.bedtimeEndMinutes)}"), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            I18n.t("睡眠时间窗暂时固定为 21:30–07:00，后续版本支持自定义。"),
            color = colors.muted,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(10.dp))
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(I18n.t("每天开始可见时间"), fontWeight = FontWeight.Bold)
                    Text(I18n.t("到点后才可以进入观看"), color = colors.muted, fontSize = 10.sp)
                }
                Switch(playStartEnabled, { playStartEnabled = it })
            }
            if (playStartEnabled) {
                Spacer(Modifier.height(8.dp))
                // Both start times step by 30 minutes and wrap around midnight through TimeRow.
                TimeRow(I18n.t("平时开始"), playStartMinutes) { playStartMinutes = it }
                TimeRow(I18n.t("周末开始"), weekendPlayStartMinutes) { weekendPlayStartMinutes = it }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            I18n.t("开始时间之前会保持锁定；关闭表示不限制。"),
            color = colors.muted,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(18.dp))
        PrimaryButton(I18n.t("保存规则"), {
            // Logs the effective weekday and weekend limits before onSave runs, so an attempt is
            // recorded even if the callback fails.
            Analytics.log("rules_save_attempt", mapOf("mode" to mode.name, "weekday_minutes" to effectiveWeekdayLimit, "weekend_minutes" to summaryWeekend))
            // Both modes' fields are always filled whatever mode is chosen. Weekend values fall
            // back to the weekday ones whenever their switch is off, and the bedtime window is
            // copied from settings unchanged.
            onSave(
                RuleConfig(
                    limitMode = mode,
                    weekdayLimitMinutes = effectiveWeekdayLimit,
                    weekendLimitMinutes = if (weekendSeparate) weekend else effectiveWeekdayLimit,
                    sessionsPerDay = sessionsPerDay,
                    minutesPerSession = minutesPerSession,
                    weekendSessionsPerDay = effectiveWeekendSessionsPerDay,
                    weekendMinutesPerSession = effectiveWeekendMinutesPerSession,
                    breakMinutes = breakMinutes,
                    playStartEnabled = playStartEnabled,
                    playStartMinutes = playStartMinutes,
                    weekendPlayStartMinutes = weekendPlayStartMinutes,
                    bedtimeEnabled = bedtimeEnabled,
                    bedtimeStartMinutes = settings.bedtimeStartMinutes,
                    bedtimeEndMinutes = settings.bedtimeEndMinutes,
                ),
            )
        })
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * A two-segment toggle; it only reports the tapped mode and keeps no state, so the caller must
 * store the mode.
 */
@Composable
fun ModeSelector(mode: LimitMode, onModeChange: (LimitMode) -> Unit) {
    val colors = LocalWelroVelColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.line.copy(alpha = 0.45f))
            .padding(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ModeChoice(I18n.t("按总时长"), mode == LimitMode.TOTAL, Modifier.weight(1f)) { onModeChange(LimitMode.TOTAL) }
        ModeChoice(I18n.t("按次"), mode == LimitMode.SESSIONS, Modifier.weight(1f)) { onModeChange(LimitMode.SESSIONS) }
    }
}

/**
 * The selected segment gets a surface background and bold text; an unselected one is transparent
 * with muted text.
 */
@Composable
private fun ModeChoice(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = LocalWelroVelColors.current
    Box(
        modifier
            .height(38.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(if (selected) colors.surface else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) colors.onSurface else colors.muted, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}

/**
 * Clock stepper for a minute-of-day value. It has no bounds because it wraps, so both buttons stay
 * enabled.
 */
@Composable
private fun TimeRow(label: String, minutes: Int, onChange: (Int) -> Unit) {
    val colors = LocalWelroVelColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.titleMedium.copy(fontSize = 13.sp))
        Spacer(Modifier.weight(1f))
        // Adding 1410 (1440 − 30) before the modulo subtracts 30 without going negative. For
        // example, 10 becomes 1420, shown as 23:40.
        StepperButton("-", enabled = true) { onChange((minutes + 1410) % 1440) }
        Text(formatClock(minutes), Modifier.width(78.dp).padding(vertical = 5.dp), color = colors.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // Wraps past midnight: 1430 (23:50) plus 30 gives 1460 % 1440 = 20, shown as 00:20. Values
        // off the half-hour grid stay off it.
        StepperButton("+", enabled = true) { onChange((minutes + 30) % 1440) }
    }
}

/**
 * With a step above 1 it snaps to the next multiple of step, capped at max. For example, 47 with
 * step 15 gives (3+1)*15 = 60, and 45 gives 60 too, since an exact multiple still moves up a full
 * step.
 */
private fun stepUp(value: Int, step: Int, max: Int): Int =
    if (step <= 1) minOf(value + 1, max) else minOf(((value / step) + 1) * step, max)

/**
 * Subtracting 1 before the floor division makes an exact multiple drop a full step. For example,
 * 45 with step 15 gives 44/15*15 = 30, and 47 gives 45. The result never goes below min.
 */
private fun stepDown(value: Int, step: Int, min: Int): Int =
    if (step <= 1) maxOf(value - 1, min) else maxOf(((maxOf(value - 1, 0)) / step) * step, min)

/**
 * Every caller in this file uses the default step of 1, so the buttons move by one unit. The value
 * text opens a dialog for typing an exact number.
 */
@Composable
fun StepperRow(label: String, value: Int, suffix: String, min: Int, max: Int, step: Int = 1, onChange: (Int) -> Unit) {
    val colors = LocalWelroVelColors.current
    // Each row remembers its own dialog flag, so only the tapped row opens a dialog.
    var showCustom by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.titleMedium.copy(fontSize = 13.sp))
        Spacer(Modifier.weight(1f))
        // The minus button is disabled at min and the plus button at max, and stepDown/stepUp also
        // clamp, so button taps cannot leave the range.
        StepperButton("-", enabled = value > min) { onChange(stepDown(value, step, min)) }
        Text(
            "$value$suffix",
            Modifier
                .width(78.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable { showCustom = true }
                .padding(vertical = 5.dp),
            color = colors.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        StepperButton("+", enabled = value < max) { onChange(stepUp(value, step, max)) }
    }
    // The dialog stays composed only while showCustom is true; confirming or dismissing both close
    // it.
    if (showCustom) {
        // The draft is keyed on value, so it resets to the current number whenever the value
        // changes outside the dialog.
        var draft by remember(value) { mutableStateOf(value.toString()) }
        // On confirm, an empty draft parses to null and changes nothing. Other input is clamped,
        // so typing 999 on a 1..720 row saves 720.
        AlertDialog(
            onDismissRequest = { showCustom = false },
            confirmButton = {
                TextButton(onClick = {
                    draft.toIntOrNull()?.let { onChange(it.coerceIn(min, max)) }
                    showCustom = false
                }) { Text(I18n.t("确定")) }
            },
            dismissButton = { TextButton(onClick = { showCustom = false }) { Text(I18n.t("取消")) } },
            title = { Text(label) },
            text = {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it.filter(Char::isDigit).take(4) },
                    label = { Text(I18n.t("输入{0}", suffix)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * A disabled button uses the line colour at higher alpha with muted text, and its clickable is
 * turned off so taps do nothing.
 */
@Composable
private fun StepperButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = LocalWelroVelColors.current
    Box(
        Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background((if (enabled) colors.primary else colors.line).copy(alpha = if (enabled) 0.12f else 0.40f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) colors.primary else colors.muted, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A small tinted box with a muted title above a bold value, used as the heading of the custom and
 * session cards.
 */
@Composable
private fun RuleSummary(title: String, value: String, modifier: Modifier = Modifier) {
    val colors = LocalWelroVelColors.current
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.primary.copy(alpha = 0.07f))
            .padding(11.dp),
    ) {
        Text(title, color = colors.muted, fontSize = 9.sp)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/**
 * The selected card gets a tinted background, a 2dp primary border and primary title text;
 * otherwise it has a 1dp line border.
 */
@Composable
private fun RulePresetCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalWelroVelColors.current
    Column(
        modifier
            .clip(RoundedCornerShape(17.dp))
            .background(if (selected) colors.primary.copy(alpha = 0.08f) else colors.surface)
            .border(if (selected) 2.dp else 1.dp, if (selected) colors.primary else colors.line, RoundedCornerShape(17.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 11.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title is compared with the translated custom label, so only that card uses the
        // smaller 14sp font while the digit presets use 22sp.
        Text(title, color = if (selected) colors.primary else colors.onSurface, fontSize = if (title == I18n.t("自定义")) 14.sp else 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(subtitle, color = colors.muted, fontSize = 9.sp)
    }
}

/**
 * Splits a minute count into hours and leftover minutes. For example, 90 gives the
 * hours-and-minutes form (1 and 30), 120 gives the hours-only form (2), and 45 or 0 gives the
 * minutes-only form.
 */
internal fun formatMinutes(minutes: Int): String {
    val h = minutes / 60
    val m = minutes % 60
    return if (h > 0 && m > 0) I18n.t("{0} 小时 {1} 分", h, m) else if (h > 0) I18n.t("{0} 小时", h) else I18n.t("{0} 分钟", minutes)
}

/**
 * Formats minutes since midnight as HH:mm. The hour is taken modulo 24, so 1290 gives 21:30 and
 * 1460 wraps to 00:20.
 */
internal fun formatClock(minutesOfDay: Int): String {
    val hours = (minutesOfDay / 60) % 24
    val mins = minutesOfDay % 60
    return "%02d:%02d".format(hours, mins)
}
