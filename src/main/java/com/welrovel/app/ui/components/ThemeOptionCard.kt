/*
 * One selectable palette preview in the settings' appearance section: a swatch of the palette's
 * background with an accent dot, its name and a short description. The selected card gets a
 * thicker border in its accent colour and a tick.
 */
package com.welrovel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.ui.theme.LocalWelroVelColors

/** 配色选项卡。选中时边框 2dp、用 accent 色，并显示 ✓。 */
@Composable
fun ThemeOptionCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    bg: Color,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalWelroVelColors.current
    // The order of the modifiers matters. The clip and border share the 18dp shape, and clickable
    // sits inside the clip, so the ripple is rounded. padding comes last, so the content sits 10dp
    // inside the border and the whole card stays tappable.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .border(if (selected) 2.dp else 1.dp, if (selected) accent else colors.line, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(10.dp)
    ) {
        // The swatch is filled with the palette's background colour and padded by 8dp, so the
        // bottom-end alignment puts the accent dot 8dp from the corner.
        Box(
            Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(12.dp)).background(bg).padding(8.dp),
            contentAlignment = Alignment.BottomEnd,
        ) {
            Box(Modifier.size(18.dp).clip(CircleShape).background(accent))
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the remaining width, so the tick always sits at the
            // right edge, even when the title is short.
            Text(title, color = colors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            // The tick appears only on the selected card and is drawn in the accent colour,
            // matching the 2dp border.
            if (selected) Text("✓", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // The subtitle is muted 10sp text below the title row, outside the swatch.
        Text(subtitle, color = colors.muted, fontSize = 10.sp, lineHeight = 14.sp)
    }
}
