/*
 * Shows a text button that starts an ad-hoc timer from the value in adhocChoice and closes the
 * dialog by clearing showAdhocDialog. It then shows a toast saying timing has begun and will lock
 * when time is up.
 */
package com.welrovel.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

/** 「开始计时」按钮。 */
@Composable
internal fun ParentCenterScreenStartAdhocButton(
    toast: (String) -> Unit,
    adhocChoice: MutableIntState,
    showAdhocDialog: MutableState<Boolean>,
    colors: WelroVelColors
) {
    TextButton(
        onClick = {
            TimeEngine.startAdhoc(adhocChoice.intValue)
            showAdhocDialog.value = false
            toast(I18n.t("已开始计时，到点会锁定"))
        }
    ) {
        // The label comes from ParentCenterStartLabel's Content(), called with that label as the
        // receiver.
        with(ParentCenterStartLabel(colors = colors)) { Content() }
    }
}
