/*
 * Draws the waiver confirmation text in the theme's danger color as RowScope content, so a
 * surrounding button supplies the action.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
private fun RowScope.RewardsScreenConfirmWaiverLabel(colors: WelroVelColors) {
    Text(I18n.t("确认豁免"), color = colors.danger)
}
