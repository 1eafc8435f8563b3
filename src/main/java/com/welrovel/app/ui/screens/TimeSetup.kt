/*
 * Collects the daily limit for onboarding in remembered state seeded from a default RuleConfig,
 * and hands a finished RuleConfig to onDone. The TOTAL branch edits weekday and weekend minutes
 * through local delegated state. The other branch passes the session counters to TimeSetupContent
 * as MutableState objects, which it reads and writes itself. State for both modes lives side by
 * side, so switching mode never loses what was entered. The finish button copies all of it into
 * the defaults, whichever mode is selected.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.theme.LocalWelroVelColors

/**
 * Last onboarding page before remote setup: a daily total (TOTAL) or sessions (SESSIONS), with
 * optional weekend values. Starts from RuleConfig's defaults; the other rules keep theirs.
 */
@Composable
fun TimeSetupScreen(
    onBack: () -> Unit,
    onDone: (RuleConfig) -> Unit,
) {
    val colors = LocalWelroVelColors.current
    // Remembered so the same default instance survives recomposition; the final copy starts from
    // it, which keeps every field this page does not touch.
    val defaults = remember { RuleConfig() }
    var mode by remember { mutableStateOf(defaults.limitMode) }
    var weekday by remember { mutableIntStateOf(defaults.weekdayLimitMinutes) }
    var weekend by remember { mutableIntStateOf(defaults.weekendLimitMinutes) }
    var weekendSeparate by remember { mutableStateOf(false) }
    // Held as state objects rather than delegated vars so they can be handed to TimeSetupContent,
    // whose edits land here and are read again at finish.
    val sessionsPerDay = remember { mutableIntStateOf(defaults.sessionsPerDay) }
    val minutesPerSession = remember { mutableIntStateOf(defaults.minutesPerSession) }
    val weekendSessionsSeparate = remember { mutableStateOf(false) }
    val weekendSessionsPerDay = remember { mutableIntStateOf(defaults.weekendSessionsPerDay) }
    val weekendMinutesPerSession = remember { mutableIntStateOf(defaults.weekendMinutesPerSession) }
    val minuteUnit = I18n.t("分钟")

    AppPage(I18n.t("时长设置"), onBack) {
        Spacer(Modifier.height(8.dp))
        Text(I18n.t("先定一个总时长，之后随时可以改"), style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(14.dp))
        // Changing mode only swaps the block shown below; the hidden mode's values stay in state.
        ModeSelector(mode) { mode = it }
        Spacer(Modifier.height(14.dp))
        AppCard {
            if (mode == LimitMode.TOTAL) {
                StepperRow(I18n.t("工作日"), weekday, minuteUnit, 15, 720, 15) { weekday = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(I18n.t("工作日和周末用不同时长"), fontWeight = FontWeight.Bold)
                        // The second value is the one that will be saved: with the switch off, a
                        // weekday of 60 shows as 60 for the weekend too, whatever the weekend
                        // stepper holds.
                        Text(
                            I18n.t("{0} / 周末 {1}", weekday.toString() + minuteUnit, (if (weekendSeparate) weekend else weekday).toString() + minuteUnit),
                            color = colors.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Turning the switch off only hides the weekend stepper; its value is kept and
                    // shows again when the switch is turned back on.
                    Switch(weekendSeparate, { weekendSeparate = it })
                }
                if (weekendSeparate) {
                    StepperRow(I18n.t("周末"), weekend, minuteUnit, 15, 720, 15) { weekend = it }
                }
            } else {
                TimeSetupContent(colors, sessionsPerDay, minutesPerSession, weekendSessionsSeparate, weekendSessionsPerDay, weekendMinutesPerSession)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(I18n.t("分应用限额可以在家长中心里再设置"), color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(18.dp))
        PrimaryButton(I18n.t("完成设置"), {
            // While a weekend switch is off the weekend values mirror the weekday ones, as in Rules.
            val sessionsSeparate = weekendSessionsSeparate.value
            // For example, with the sessions switch off, 3 sessions of 20 minutes on weekdays are
            // also saved as 3 and 20 for the weekend.
            onDone(
                defaults.copy(
                    limitMode = mode,
                    weekdayLimitMinutes = weekday,
                    weekendLimitMinutes = if (weekendSeparate) weekend else weekday,
                    sessionsPerDay = sessionsPerDay.intValue,
                    minutesPerSession = minutesPerSession.intValue,
                    weekendSessionsPerDay = if (sessionsSeparate) weekendSessionsPerDay.intValue else sessionsPerDay.intValue,
                    weekendMinutesPerSession = if (sessionsSeparate) weekendMinutesPerSession.intValue else minutesPerSession.intValue,
                ),
            )
        })
        Spacer(Modifier.height(24.dp))
    }
}
