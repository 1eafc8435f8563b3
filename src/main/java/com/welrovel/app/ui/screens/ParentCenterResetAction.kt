/*
 * Provides the confirm button of a reset dialog. One click calls TimeEngine.resetToday, then
 * closes the dialog through the shared showResetDialog flag, then shows a toast. Its label is
 * drawn in the danger color.
 */
package com.welrovel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

internal class ParentCenterResetAction(
    private val toast: (String) -> Unit,
    private val showResetDialog: MutableState<Boolean>,
    private val colors: WelroVelColors,
    ) {
    @Composable
    fun Content() {
                TextButton(onClick = {
                                        TimeEngine.resetToday()
                                        showResetDialog.value = false
                                        toast(I18n.t("今日用量已重置"))
                                    }) { Text(I18n.t("重置"), color = colors.danger) }
    }
}
