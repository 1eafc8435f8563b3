/*
 * Draws the per-session rule controls into the caller's column, reading and writing mutable state
 * holders that the caller owns. Each stepper's onChange writes its new value straight back into
 * one of those holders, and Compose then recomposes this content, so the labels, the weekend rows
 * and the summary all reflect the latest values. The weekend switch drives three things at once:
 * how the weekday rows are labelled, whether the weekend steppers appear, and which summary layout
 * is built.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovel.app.i18n.I18n.t
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * 规则页中“按次规则”卡片的内容：每天次数、每次时长、周末单独设置、两次之间休息，以及规则摘要。
 */
@Composable
fun ColumnScope.RulesScreenContent(
    colors: WelroVelColors,
    /** 是否为周末单独设置次数与时长。 */
    weekendSessionsSeparate: MutableState<Boolean>,
    sessionsPerDay: MutableIntState,
    minutesPerSession: MutableIntState,
    weekendSessionsPerDay: MutableIntState,
    weekendMinutesPerSession: MutableIntState,
    breakMinutes: MutableIntState,
) {
    Text(t("\u6309\u6b21\u89c4\u5219"), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text(
        t("每用完一次会锁定并强制休息，休息结束才能开始下一次。"),
        color = colors.muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(12.dp))
    // When weekend settings are separate, this count is labelled as the weekday count, otherwise
    // as the count for every day. The same state holder backs it in both modes.
    StepperRow(
        label = if (weekendSessionsSeparate.value) t("工作日次数") else t("每天次数"),
        value = sessionsPerDay.intValue,
        suffix = t(" 次"),
        min = 1,
        max = 20,
        onChange = { sessionsPerDay.intValue = it },
    )
    // Minutes per session are bounded 1 to 240 and use a step of 5, both passed to StepperRow. As
    // with the count above, only the label changes between modes.
    StepperRow(
        label = if (weekendSessionsSeparate.value) t("工作日每次") else t("每次时长"),
        value = minutesPerSession.intValue,
        suffix = t(" 分钟"),
        min = 1,
        max = 240,
        step = 5,
        onChange = { minutesPerSession.intValue = it },
    )
    Spacer(Modifier.height(4.dp))
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f makes the text column take all width left over after the switch, so the
        // switch stays pinned at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(t("周末单独设置"), style = MaterialTheme.typography.titleMedium.copy(fontSize = 13.sp))
            Text(
                t("周末可以玩更多次或每次更久"),
                color = colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Toggling only flips the flag. The weekend count and minutes are not reset, so earlier
        // weekend values reappear when the switch is turned back on.
        Switch(
            checked = weekendSessionsSeparate.value,
            onCheckedChange = { weekendSessionsSeparate.value = it },
            colors = SwitchDefaults.colors(
                checkedTrackColor = colors.success,
                checkedThumbColor = Color.White,
                uncheckedTrackColor = colors.line,
                uncheckedThumbColor = Color.White,
            ),
        )
    }
    // The weekend steppers are composed only while the flag is true. When it is false they leave
    // the layout, but their state holders keep their values.
    if (weekendSessionsSeparate.value) {
        Spacer(Modifier.height(4.dp))
        StepperRow(
            label = t("周末次数"),
            value = weekendSessionsPerDay.intValue,
            suffix = t(" 次"),
            min = 1,
            max = 20,
            onChange = { weekendSessionsPerDay.intValue = it },
        )
        StepperRow(
            label = t("周末每次"),
            value = weekendMinutesPerSession.intValue,
            suffix = t(" 分钟"),
            min = 1,
            max = 240,
            step = 5,
            onChange = { weekendMinutesPerSession.intValue = it },
        )
    }
    // A single break length serves both modes. Its minimum of 0 allows no rest between sessions,
    // and it is bounded at 120 with a step of 30.
    StepperRow(
        label = t("两次之间休息"),
        value = breakMinutes.intValue,
        suffix = t(" 分钟"),
        min = 0,
        max = 120,
        step = 30,
        onChange = { breakMinutes.intValue = it },
    )
    Spacer(Modifier.height(10.dp))
    // 摘要：周末单独设置时分别列出工作日与周末的次数和时长
    val summary =
        if (weekendSessionsSeparate.value) {
            // In separate mode, three templates are joined with +. The first two end in a
            // separator, so the pieces read as one line.
            t(
                "工作日 {0} 次 × {1} 分钟 · ",
                sessionsPerDay.intValue,
                minutesPerSession.intValue,
            ) + t(
                "周末 {0} 次 × {1} 分钟 · ",
                weekendSessionsPerDay.intValue,
                weekendMinutesPerSession.intValue,
            ) + t(
                "间隔 {0} 分钟",
                breakMinutes.intValue,
            )
        } else {
            // In combined mode, one template takes count, minutes and break in that order.
            t(
                "每天 {0} 次 · 每次 {1} 分钟 · 间隔 {2} 分钟",
                sessionsPerDay.intValue,
                minutesPerSession.intValue,
                breakMinutes.intValue,
            )
        }
    // clip comes before background so the 8% primary tint is rounded. padding comes after
    // background so the tint also covers the padded area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(colors.primary.copy(alpha = 0.08f))
            .padding(11.dp),
    ) {
        // The summary is rebuilt on every recomposition, so it always matches the current state
        // values.
        Text(summary, color = colors.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}
