/*
 * Shows the current hardening status card: a title row with a shield icon, followed by a one-line
 * explanation. Both parts switch on the deviceOwner flag given at construction. The icon is tinted
 * with the palette's success colour when active and its warning colour when not, and the
 * explanation always uses the muted colour.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

/** 当前状态卡片内容 */
internal class HardeningStatusRowContent(
    private val deviceOwner: Boolean,
    private val colors: WelroVelColors,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The content description is null, so the icon is treated as decorative and the status
            // is conveyed by the text beside it.
            Icon(
                Icons.Rounded.Security,
                null,
                tint = if (deviceOwner) colors.success else colors.warning,
            )
            Text(
                if (deviceOwner) I18n.t("已激活 Device Owner") else I18n.t("未激活"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // This text sits outside the Row, so it stacks below the title in the caller's column,
        // offset 8dp down.
        Text(
            if (deviceOwner) I18n.t("锁定页可以进入 Lock Task，限制更彻底。") else I18n.t("当前只使用无障碍 + 悬浮窗管控。加固模式需要设备管理员权限。"),
            fontSize = 12.sp,
            color = colors.muted,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
