/*
 * Renders the pairing code as one large, bold, centred line in the primary colour, inside the
 * binding card's selectable area.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
internal fun DeviceCodeText(deviceCode: String, colors: WelroVelColors) {
    // The wide 4 sp letter spacing keeps the characters of the code apart, so they are easier to
    // read out and type.
    Text(
        deviceCode,
        modifier = Modifier.fillMaxWidth(),
        color = colors.primary,
        fontSize = 30.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 4.sp,
        textAlign = TextAlign.Center,
    )
}
