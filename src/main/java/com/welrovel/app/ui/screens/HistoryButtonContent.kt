/*
 * Draws the inside of a history button as a row: a small muted icon, a 5 dp gap, then a localized
 * 11 sp label.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
internal fun RowScope.HistoryButtonContent(colors: WelroVelColors) {
    // The icon passes a null content description, so accessibility services read only the text
    // that follows.
    Icon(Icons.Rounded.History, null, Modifier.size(14.dp), colors.muted)
    Spacer(Modifier.width(5.dp))
    Text(I18n.t("查看加时记录"), color = colors.muted, fontSize = 11.sp)
}
