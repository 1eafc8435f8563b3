/*
 * Renders a muted-colour cancel label inside a button row, with its text looked up through I18n by
 * its source-text key.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
fun RowScope.CancelButtonLabel(colors: WelroVelColors) {
    Text(I18n.t("取消"), color = colors.muted)
}
