/*
 * Shows the parent-gate "下一步" label as localized text in the theme's primary color.
 */
package com.welrovel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * "下一步"：主色文字。
 */
@Composable
fun ParentGateNextLabel(colors: WelroVelColors) {
    Text(
        text = I18n.t("下一步"),
        color = colors.primary
    )
}
