package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * Same size as VoiceRecordGrantButtonLabel but in the warning colour, and also only callable inside a Row.
 */
@Composable
fun RowScope.VoiceRecordSettingsButtonLabel(colors: WelroVelColors) {
    Text(I18n.t("去设置开启"), color = colors.warning, fontSize = 11.sp)
}
