/*
 * Draws the cancel text in the theme's muted color as RowScope content, with no click handling of
 * its own.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
private fun RowScope.RewardsScreenCancelLabel(colors: WelroVelColors) {
    Text(I18n.t("取消"), color = colors.muted)
}
