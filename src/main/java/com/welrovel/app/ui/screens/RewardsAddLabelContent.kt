/*
 * Draws one localized label in the theme's primary colour; it can only be called inside a
 * RowScope, such as a button's content slot.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
internal fun RowScope.RewardsAddLabelContent(colors: WelroVelColors) {
    Text(I18n.t("加时"), color = colors.primary)
}
