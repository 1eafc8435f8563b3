/*
 * Draws the localized cancel caption in the muted theme color; as a RowScope extension, it fits
 * only Row-scoped slots such as button content.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

internal class CancelLabel(private val colors: WelroVelColors) {
    @Composable
    fun RowScope.Content() {
        Text(I18n.t("取消"), color = colors.muted)
    }
}
