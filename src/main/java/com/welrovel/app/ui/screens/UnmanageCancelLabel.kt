/*
 * Draws a localized cancel caption in the muted theme color for the unmanage dialog, as a RowScope
 * extension for Row-scoped slots such as buttons.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

internal class UnmanageCancelLabel(private val colors: WelroVelColors) {
    @Composable
    fun RowScope.Content() {
        Text(I18n.t("取消"), color = colors.muted)
    }
}
