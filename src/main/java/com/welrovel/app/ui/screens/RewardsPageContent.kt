package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.SectionLabel
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * Column content of the rewards screen: header card, three fixed add buttons, the options card and
 * the history link. It holds no state of its own, and every value comes from the parameters.
 */
@Composable
internal fun ColumnScope.RewardsPageContent(
    onHistory: () -> Unit,
    colors: WelroVelColors,
    left: Int,
    timeState: TimeState,
    canAdd: Boolean,
    context: Context,
    onDone: () -> Unit,
    showCustom: MutableState<Boolean>,
    showExempt: MutableState<Boolean>,
) {
    Spacer(Modifier.height(10.dp))
    // The header card receives left and timeState, so it shows the same values that drive
    // the buttons below.
    AppCard(padding = 14.dp) { RewardsHeaderContent(colors, left, timeState) }
    SectionLabel(I18n.t("直接加时"))
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        // Each add handler is rebuilt whenever the context or the callback changes. The minute
        // count is fixed in the lambda.
        val onAdd15 = remember(context, onDone) { { applyAdd(onDone, context, 15) } }
        // weight(1f) splits the row width equally across the three buttons, and all of
        // them are disabled while canAdd is false.
        RewardButton("+15", I18n.t("分钟"), colors.primary, enabled = canAdd, onClick = onAdd15, modifier = Modifier.weight(1f))
        val onAdd30 = remember(context, onDone) { { applyAdd(onDone, context, 30) } }
        RewardButton("+30", I18n.t("分钟"), colors.primary, enabled = canAdd, onClick = onAdd30, modifier = Modifier.weight(1f))
        val onAdd60 = remember(context, onDone) { { applyAdd(onDone, context, 60) } }
        RewardButton("+60", I18n.t("分钟"), colors.primary, enabled = canAdd, onClick = onAdd60, modifier = Modifier.weight(1f))
    }
    Spacer(Modifier.height(10.dp))
    // canAdd and left are passed through, so the options card enables its rows from the
    // same values as this page.
    AppCard(padding = 4.dp) { RewardsOptionsContent(canAdd, left, context, onDone, colors, showCustom, showExempt) }
    Spacer(Modifier.height(12.dp))
    // The button runs onHistory; HistoryButtonContent only draws its label.
    TextButton(onHistory, Modifier.fillMaxWidth()) { HistoryButtonContent(colors) }
    Spacer(Modifier.height(24.dp))
}
