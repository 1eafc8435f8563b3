/*
 * A top-level RowScope composable that draws a localized acknowledgement caption in the primary
 * theme color, for Row-scoped slots such as button content.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
fun RowScope.NotedLabel(colors: WelroVelColors) {
    Text(I18n.t("我已记下"), color = colors.primary)
}
