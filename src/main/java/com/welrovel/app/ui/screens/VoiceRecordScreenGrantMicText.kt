/*
 * Draws the translated grant-button label in the primary colour at 11 sp; the RowScope receiver
 * means it can only be called inside a Row.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
fun RowScope.VoiceRecordGrantButtonLabel(colors: WelroVelColors) {
    Text(I18n.t("授权麦克风"), color = colors.primary, fontSize = 11.sp)
}
