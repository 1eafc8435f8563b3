/*
 * Renders a small danger-coloured label at 11sp for deleting every recording; it only draws text
 * and handles no click.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
fun RowScope.DeleteAllRecordingsLabel(colors: WelroVelColors) {
    Text(text = I18n.t("删除全部录音"), color = colors.danger, fontSize = 11.sp)
}
