/*
 * Renders the unmanage dialog's confirm button, which is enabled only while the typed text exactly
 * equals the localized confirmation phrase. A click closes the dialog and clears the typed text.
 * It then calls onUnmanage with a callback that sets the shared unmanaged state to true.
 */
package com.welrovel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

internal class UnmanageDialogButtons(
    private val onUnmanage: (() -> Unit) -> Unit,
    private val unmanageConfirmText: MutableState<String>,
    private val showUnmanageDialog: MutableState<Boolean>,
    private val unmanaged: MutableState<Boolean>,
    private val colors: WelroVelColors,
) {
    @Composable
    fun Content() {
        TextButton(
            enabled = unmanageConfirmText.value == I18n.t("确认解除"),
            onClick = remember(onUnmanage) {
                {
                    showUnmanageDialog.value = false
                    unmanageConfirmText.value = ""
                    // unmanaged changes only if onUnmanage chooses to invoke the callback it
                    // receives.
                    onUnmanage { unmanaged.value = true }
                }
            },
        ) { Text(I18n.t("解除"), color = colors.danger) }
    }
}
