/*
 * Muted label for the skip button; the RowScope receiver matches the content slot of TextButton,
 * where RemoteSetupScreen places it.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
internal fun RowScope.SkipText(colors: WelroVelColors) {
    Text(I18n.t("稍后再绑定"), color = colors.muted, fontSize = 12.sp)
}
