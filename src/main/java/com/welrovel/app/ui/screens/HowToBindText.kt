/*
 * Shows the fixed binding steps as a bold heading over a muted block of numbered steps, ending
 * with a hint about typing the code in by hand.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
internal fun ColumnScope.HowToBindText(colors: WelroVelColors) {
    Text(I18n.t("怎么绑定"), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    // Each step is its own lookup key, with its newlines inside the key. The looked-up parts are
    // joined into one Text so they share the same padding and line height.
    Text(
        I18n.t("1. 手机相机扫码，打开家长端\n") +
            I18n.t("2. 登录或注册家长账号\n") +
            I18n.t("3. 页面会自动绑定，看到「绑定成功」即可\n\n") +
            I18n.t("扫码打不开时，也可以在家长端手动输入上面的 8 位邀请码。"),
        modifier = Modifier.padding(top = 6.dp),
        color = colors.muted,
        fontSize = 11.5.sp,
        lineHeight = 18.sp,
    )
}
