/*
 * Renders a text button that sets the caller's shared showCustom flag to false when tapped.
 */
package com.welrovel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
private fun RewardsScreenCancelButton(
    showCustom: MutableState<Boolean>,
    colors: WelroVelColors,
) {
    // Only the flag changes here, so whatever reads showCustom decides what closing means.
    TextButton(onClick = { showCustom.value = false }) {
        Text(I18n.t("取消"), color = colors.muted)
    }
}
