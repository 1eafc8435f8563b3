package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
 * the history link. It holds no state of its own, and every value comes from the constructor.
 */
internal class RewardsPageContent(
    private val onHistory: () -> Unit,
    private val colors: WelroVelColors,
    private val left: Int,
    private val timeState: TimeState,
    private val canAdd: Boolean,
    private val context: Context,
    private val onDone: () -> Unit,
    private val showCustom: MutableState<Boolean>,
    private val showExempt: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(660483923, changed, -1, "com.welrovel.app.ui.screens.RewardsScreen.<anonymous> (Rewards.kt:89)")
            }
            Spacer(Modifier.height(10.dp), composer, 6)
            // The header card receives left and timeState, so it shows the same values that drive
            // the buttons below.
            AppCard(padding = 14.dp, content = rememberComposableLambda(-476951169, true, RewardsHeaderContent(colors, left, timeState), composer, 54), composer = composer, changed = 432)
            SectionLabel(I18n.t("直接加时"), composer, 0)
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // Each add handler is rebuilt whenever the context or the callback changes
                composer.startReplaceGroup(-1019492813)
                // `or` rather than `||` keeps both change checks running on every pass. Skipping
                // one would leave the composer's stored slots out of step.
                val add15Invalid = composer.changedInstance(context) or composer.changed(onDone)
                var onAdd15 = composer.rememberedValue()
                if (add15Invalid || onAdd15 === Composer.Empty) {
                    // The minute count is fixed in the lambda. Separate group keys keep the +15,
                    // +30 and +60 handlers from sharing a remembered slot.
                    onAdd15 = { applyAdd(onDone, context, 15) }
                    composer.updateRememberedValue(onAdd15)
                }
                composer.endReplaceGroup()
                // weight(1f) splits the row width equally across the three buttons, and all of
                // them are disabled while canAdd is false.
                RewardButton("+15", I18n.t("分钟"), colors.primary, enabled = canAdd, onClick = onAdd15 as () -> Unit, modifier = Modifier.weight(1f), composer = composer, changed = 6)
                composer.startReplaceGroup(-1019488141)
                val add30Invalid = composer.changedInstance(context) or composer.changed(onDone)
                var onAdd30 = composer.rememberedValue()
                if (add30Invalid || onAdd30 === Composer.Empty) {
                    onAdd30 = { applyAdd(onDone, context, 30) }
                    composer.updateRememberedValue(onAdd30)
                }
                composer.endReplaceGroup()
                RewardButton("+30", I18n.t("分钟"), colors.primary, enabled = canAdd, onClick = onAdd30 as () -> Unit, modifier = Modifier.weight(1f), composer = composer, changed = 6)
                composer.startReplaceGroup(-1019483469)
                val add60Invalid = composer.changedInstance(context) or composer.changed(onDone)
                var onAdd60 = composer.rememberedValue()
                if (add60Invalid || onAdd60 === Composer.Empty) {
                    onAdd60 = { applyAdd(onDone, context, 60) }
                    composer.updateRememberedValue(onAdd60)
                }
                composer.endReplaceGroup()
                RewardButton("+60", I18n.t("分钟"), colors.primary, enabled = canAdd, onClick = onAdd60 as () -> Unit, modifier = Modifier.weight(1f), composer = composer, changed = 6)
            }
            Spacer(Modifier.height(10.dp), composer, 6)
            // canAdd and left are passed through, so the options card enables its rows from the
            // same values as this page.
            AppCard(padding = 4.dp, content = rememberComposableLambda(-1587922136, true, RewardsOptionsContent(canAdd, left, context, onDone, colors, showCustom, showExempt), composer, 54), composer = composer, changed = 432)
            Spacer(Modifier.height(12.dp), composer, 6)
            // The lambda key matches the trace id inside HistoryButtonContent, and the button
            // itself runs onHistory.
            TextButton(onHistory, Modifier.fillMaxWidth(), false, null, null, null, null, null, null, rememberComposableLambda(-243250250, true, HistoryButtonContent(colors), composer, 54), composer, 805306416, 508)
            Spacer(Modifier.height(24.dp), composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
