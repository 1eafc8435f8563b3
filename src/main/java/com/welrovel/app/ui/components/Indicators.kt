/*
 * Small display pieces: ProgressBar (a rounded bar), StatusChip (a coloured pill), IconTile (an
 * icon on a tinted rounded square) and TimerRing (the countdown ring of the home hero card, drawn
 * in the palette's glow colour over its shadow colour). None of them holds state.
 */
package com.welrovel.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.ui.theme.LocalWelroVelColors

/** 横向进度条，progress 取 0..1，超出范围按边界画。 */
@Composable
fun ProgressBar(
    progress: Float,
    height: Dp = 6.dp,
    color: Color = LocalWelroVelColors.current.primary,
    trackColor: Color = LocalWelroVelColors.current.line,
) {
    // The corner radius equals the full bar height, which is more than half the height, so the
    // track gets fully rounded ends at any height.
    Box(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(height)).background(trackColor)) {
        // The fill takes the clamped fraction of the track width. For example, 0.25 on a 200dp
        // track draws 50dp, 1.4 draws the whole 200dp, and a negative value draws nothing. It is
        // clipped on its own, so its right end is rounded too.
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(RoundedCornerShape(height))
                .background(color)
        )
    }
}

/** 状态小胶囊：浅色底 + 同色文字，默认主色。 */
@Composable
fun StatusChip(text: String, color: Color = LocalWelroVelColors.current.primary) {
    // A 999dp radius is larger than half the height of any chip, so the chip stays a pill whatever
    // its text. The background is the text colour at 12% alpha.
    Box(
        Modifier.clip(RoundedCornerShape(999.dp)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 9.dp, vertical = 4.dp)
    ) {
        // maxLines = 1 keeps the chip to a single line, so long text does not make it taller.
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** 图标方块：color 的浅色底，图标本身用 color 着色。 */
@Composable
fun IconTile(icon: ImageVector, color: Color, size: Dp = 40.dp, iconSize: Dp = 20.dp) {
    // The corner radius is 30% of the side, so the default 40dp tile gets 12dp corners. The tint
    // is color at 13% alpha.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(color.copy(alpha = 0.13f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description, so screen readers skip it and rely on the text
        // beside it.
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(iconSize))
    }
}

/**
 * 倒计时圆环：从 12 点顺时针画 progress（0..1）的弧，中间是大号时间文字和一行说明。
 * 弧用主题的 glow 色，底圈用 shadow 色。
 */
@Composable
fun TimerRing(progress: Float, text: String, label: String) {
    val colors = LocalWelroVelColors.current
    // The 188dp square holds the canvas, and the text column is centred over it by the Box
    // alignment.
    Box(Modifier.padding(vertical = 12.dp).size(188.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // A stroke is centred on its path, so the arc's box is inset by half the stroke on
            // each side to keep the ring inside the canvas. For example, 188dp with a 12dp stroke
            // gives a 176dp box placed at 6dp.
            val stroke = 12.dp.toPx()
            val inset = stroke / 2
            val arcSize = Size(size.width - stroke, size.height - stroke)
            val topLeft = Offset(inset, inset)
            // The full 360° track is drawn first, so the progress arc paints over it.
            drawArc(colors.shadow, 0f, 360f, false, topLeft, arcSize, style = Stroke(stroke))
            // Canvas angles start at 3 o'clock and run clockwise, so -90° is 12 o'clock. The sweep
            // is the clamped progress times 360, so 0.5 sweeps 180° and ends at 6 o'clock.
            drawArc(
                colors.glow, -90f, 360f * progress.coerceIn(0f, 1f), false, topLeft, arcSize,
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, color = colors.onSurface, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 44.sp)
            // The label uses the text colour at 65% alpha, so it reads as secondary to the time
            // above it.
            Text(label, color = colors.onSurface.copy(alpha = 0.65f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}
