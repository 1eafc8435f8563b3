package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * Column content of the rewards options card: custom add, a one-session unlock and today's
 * exemption. Each click handler is remembered so recompositions reuse the same lambda.
 */
internal class RewardsOptionsContent(
    private val canAdd: Boolean,
    private val left: Int,
    private val context: Context,
    private val onDone: () -> Unit,
    private val colors: WelroVelColors,
    private val showCustom: MutableState<Boolean>,
    private val showExempt: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // Nothing changed since the last composition: skip this content
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1587922136, changed, -1, "com.welrovel.app.ui.screens.RewardsScreen.<anonymous>.<anonymous> (Rewards.kt:121)")
            }
            composer.startReplaceGroup(-1019472740)
            var onCustom = composer.rememberedValue()
            // Remembered with no keys, so this lambda keeps the showCustom state it captured on
            // first composition.
            if (onCustom === Composer.Empty) {
                onCustom = { showCustom.value = true }
                composer.updateRememberedValue(onCustom)
            }
            composer.endReplaceGroup()
            ActionRow(Icons.Rounded.Add, I18n.t("自定义加时"), I18n.t("1–120 分钟，按实际需要加"), enabled = canAdd, onClick = onCustom as () -> Unit, composer = composer, changed = 196608)
            // The unlock handler is rebuilt whenever the context or the callback changes
            composer.startReplaceGroup(-1019464780)
            // Uses `or` rather than `||` so both change checks run on every pass and the
            // composer's stored slots stay in step.
            val unlockInvalid = composer.changedInstance(context) or composer.changed(onDone)
            var onUnlock = composer.rememberedValue()
            if (unlockInvalid || onUnlock === Composer.Empty) {
                onUnlock = { unlockOnce(onDone, context) }
                composer.updateRememberedValue(onUnlock)
            }
            composer.endReplaceGroup()
            // Unlock is offered only while left > 0; at zero the row is disabled.
            ActionRow(Icons.Rounded.LockOpen, I18n.t("仅解锁本次"), I18n.t("不增加额度，本次亮屏不计时，息屏后重新锁定"), enabled = left > 0, onClick = onUnlock as () -> Unit, composer = composer, changed = 0)
            composer.startReplaceGroup(-1019450468)
            var onExempt = composer.rememberedValue()
            if (onExempt === Composer.Empty) {
                onExempt = { showExempt.value = true }
                composer.updateRememberedValue(onExempt)
            }
            composer.endReplaceGroup()
            ActionRow(Icons.Rounded.Shield, I18n.t("今日豁免"), I18n.t("今天不再限制，明天 00:00 恢复"), color = colors.danger, onClick = onExempt as () -> Unit, composer = composer, changed = 196608)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

/**
 * onDone runs only when TimeEngine grants the unlock. Otherwise a toast says today's add count is
 * used up and the screen stays open.
 */
private fun unlockOnce(onDone: () -> Unit, context: Context) {
    if (TimeEngine.unlockThisSession()) {
        toast(context, I18n.t("已解锁，本次亮屏不计时"))
        onDone()
    } else {
        toast(context, I18n.t("今天加时次数用完了"))
    }
}
