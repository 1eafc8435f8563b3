/*
 * The app's mark: an hourglass on a rounded tile in the palette's primary colour. It is drawn
 * from a vector icon, so it needs no image resource and follows the theme.
 */
package com.welrovel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.welrovel.app.ui.theme.LocalWelroVelColors

/** 品牌标志，size 是方块边长；图标占六成。装饰用，不带无障碍描述（旁边总有应用名文字）。 */
@Composable
fun BrandMark(size: Dp) {
    val colors = LocalWelroVelColors.current
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(colors.primary),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.HourglassTop, contentDescription = null, tint = colors.onPrimary, modifier = Modifier.size(size * 0.6f))
    }
}
