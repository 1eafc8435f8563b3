/*
 * Shows the parent-gate cancel label as localized "取消" text in the muted theme color.
 */
package com.welrovel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * "取消"：muted 色文字。
 */
@Composable
fun ParentGateCancelLabel(colors: WelroVelColors) {
    Text(
        text = I18n.t("取消"),
        color = colors.muted
    )
}
