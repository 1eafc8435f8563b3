/*
 * Renders the editable session rules inside a card's column, reading and writing only state
 * holders owned by the caller, so this composable keeps no state of its own. Each stepper row and
 * the switch write straight back into the passed MutableIntState or MutableState, which triggers
 * recomposition wherever those holders are read. The weekend flag drives a conditional block, so
 * toggling it adds or removes the two weekend rows on the next recomposition.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

// Card body with the per-session rules; weekend counters only show when the weekend switch is on.
@Composable
fun ColumnScope.TimeSetupContent(
    colors: WelroVelColors,
    sessionsPerDay: MutableIntState,
    minutesPerSession: MutableIntState,
    weekendSessionsSeparate: MutableState<Boolean>,
    weekendSessionsPerDay: MutableIntState,
    weekendMinutesPerSession: MutableIntState
) {
    // Every visible string goes through I18n.t keyed by its source text, so changing a literal
    // here also changes the lookup key.
    Text(I18n.t("按次规则"), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text(
        I18n.t("每用完一次会锁定并强制休息，休息结束才能开始下一次。"),
        color = colors.muted,
        style = MaterialTheme.typography.bodyMedium
    )
    Spacer(Modifier.height(10.dp))

    // The lambda assigns whatever value StepperRow reports; the min and max here are only handed
    // to StepperRow, and nothing in this function checks them again.
    StepperRow(
        label = I18n.t("每天次数"),
        value = sessionsPerDay.intValue,
        suffix = I18n.t("次"),
        min = 1,
        max = 6,
        onChange = { sessionsPerDay.intValue = it }
    )
    // Bounds 5 and 60 with step 5 are passed together, so a change to one should keep the others
    // consistent.
    StepperRow(
        label = I18n.t("每次时长"),
        value = minutesPerSession.intValue,
        suffix = I18n.t("分钟"),
        min = 5,
        max = 60,
        step = 5,
        onChange = { minutesPerSession.intValue = it }
    )

    Spacer(Modifier.height(4.dp))
    // The text column takes weight 1f, so it fills the leftover width and pushes the Switch to the
    // row's end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                I18n.t("周末单独设置"),
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 13.sp)
            )
            Text(
                I18n.t("周末可以玩更多次或每次更久"),
                color = colors.muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Turning the switch off only hides the weekend rows; their state holders keep their
        // values, so switching back on shows the earlier numbers.
        Switch(
            checked = weekendSessionsSeparate.value,
            onCheckedChange = { weekendSessionsSeparate.value = it },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = colors.success,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = colors.line
            )
        )
    }

    // Reading .value here makes this block recompose when the flag flips.
    if (weekendSessionsSeparate.value) {
        StepperRow(
            label = I18n.t("周末次数"),
            value = weekendSessionsPerDay.intValue,
            suffix = I18n.t("次"),
            min = 1,
            max = 6,
            onChange = { weekendSessionsPerDay.intValue = it }
        )
        // Uses the same 1 to 6 and 5 to 60 bounds as the weekday rows, so the two sets stay
        // comparable.
        StepperRow(
            label = I18n.t("周末每次"),
            value = weekendMinutesPerSession.intValue,
            suffix = I18n.t("分钟"),
            min = 5,
            max = 60,
            step = 5,
            onChange = { weekendMinutesPerSession.intValue = it }
        )
    }

    Spacer(Modifier.height(6.dp))
    // This note is static text; nothing in this function reads or sets the break length.
    Text(
        I18n.t("两次之间固定休息 10 分钟，可在家长中心修改。"),
        color = colors.muted,
        style = MaterialTheme.typography.bodyMedium
    )
}
