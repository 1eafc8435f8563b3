/*
 * Builds the three option rows of the rewards card, plus the one-off unlock handler. The
 * custom-add and exempt rows only set flags in caller-owned MutableState holders, while unlock
 * calls TimeEngine directly and shows a toast with the result.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
internal fun ColumnScope.RewardsOptionsContent(
    canAdd: Boolean,
    left: Int,
    context: Context,
    onDone: () -> Unit,
    colors: WelroVelColors,
    showCustom: MutableState<Boolean>,
    showExempt: MutableState<Boolean>,
) {
    // Remembered with no keys, so it keeps writing to the showCustom holder captured on first
    // composition.
    val onCustom = remember { { showCustom.value = true } }
    ActionRow(Icons.Rounded.Add, I18n.t("自定义加时"), I18n.t("1–120 分钟，按实际需要加"), enabled = canAdd, onClick = onCustom)
    // The unlock handler is rebuilt whenever the context or the callback changes
    val onUnlock = remember(context, onDone) { { unlockOnce(onDone, context) } }
    // Enabled only while left is positive; canAdd does not gate this row.
    ActionRow(Icons.Rounded.LockOpen, I18n.t("仅解锁本次"), I18n.t("不增加额度，本次亮屏不计时，息屏后重新锁定"), enabled = left > 0, onClick = onUnlock)
    val onExempt = remember { { showExempt.value = true } }
    ActionRow(Icons.Rounded.Shield, I18n.t("今日豁免"), I18n.t("今天不再限制，明天 00:00 恢复"), tint = colors.danger, onClick = onExempt)
}

internal fun unlockOnce(onDone: () -> Unit, context: Context) {
    // On success the toast shows before onDone runs; on failure onDone is never called.
    if (TimeEngine.unlockThisSession()) {
        toast(context, I18n.t("已解锁，本次亮屏不计时"))
        onDone()
    } else {
        toast(context, I18n.t("今天加时次数用完了"))
    }
}
