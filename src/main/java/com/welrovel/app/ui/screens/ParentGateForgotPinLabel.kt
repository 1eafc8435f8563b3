/*
 * Shows the "忘记 PIN？" link text in the muted color at 11sp; it is private, so it is only visible
 * in this file.
 */
package com.welrovel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * "忘记 PIN？" 链接：11sp + muted。
 */
@Composable
private fun ParentGateForgotPinLabel(colors: WelroVelColors) {
    Text(
        text = I18n.t("忘记 PIN？"),
        color = colors.muted,
        fontSize = 11.sp
    )
}
