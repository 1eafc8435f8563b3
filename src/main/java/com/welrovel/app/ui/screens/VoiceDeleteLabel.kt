/*
 * Renders the delete button's label as small text in the theme's danger color; as a RowScope
 * extension it can only be called inside a Row.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

// 删除按钮文案。
@Composable
internal fun RowScope.VoiceDeleteLabel(colors: WelroVelColors) {
    Text(I18n.t("删除这段录音"), color = colors.danger, fontSize = 11.sp)
}
