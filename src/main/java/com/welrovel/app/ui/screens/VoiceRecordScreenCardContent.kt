/*
 * Draws a slot's suggestion header: a label row with a tappable refresh control, then the selected
 * entry of ui.scripts in corner brackets. The caller owns scriptIndex, and tapping advances it so
 * the quoted line recomposes with the next script.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
fun ColumnScope.SlotHeader(
    ui: SlotUi,
    colors: WelroVelColors,
    scriptIndex: MutableIntState
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(I18n.t("可以这样说"), color = colors.muted, fontSize = 10.sp)
        // The weighted spacer takes all leftover width, pushing the refresh control to the row's
        // right edge.
        Spacer(Modifier.weight(1f))
        // Each tap advances the index modulo the script count, wrapping after the last, so with 3
        // scripts index 2 becomes 0; ui.scripts must be non-empty.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .clickable { scriptIndex.intValue = (scriptIndex.intValue + 1) % ui.scripts.size }
                .padding(horizontal = 6.dp, vertical = 3.dp)
        ) {
            Icon(Icons.Rounded.Refresh, null, modifier = Modifier.size(13.dp), tint = colors.primary)
            Spacer(Modifier.width(3.dp))
            Text(I18n.t("换一句"), color = colors.primary, fontSize = 10.sp)
        }
    }
    Spacer(Modifier.height(8.dp))
    // Indexes ui.scripts directly, so the caller must start scriptIndex within range.
    Text(
        text = "「${ui.scripts[scriptIndex.intValue]}」",
        color = colors.onSurface,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp
    )
}
