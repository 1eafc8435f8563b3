/*
 * A faint film-grain texture drawn over a hero card's gradient. The speckles come from a fixed
 * seed, so the pattern stays the same across recompositions and only changes with the size.
 */
package com.welrovel.app.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import kotlin.random.Random

/** 在内容之上叠一层细小的明暗颗粒，约每 24 平方像素一粒。 */
fun Modifier.grainOverlay(): Modifier = drawWithCache {
    val random = Random(7)
    val count = (size.width * size.height / 24f).toInt().coerceAtMost(20_000)
    val light = ArrayList<Offset>(count / 2)
    val dark = ArrayList<Offset>(count / 2)
    repeat(count) {
        val point = Offset(random.nextFloat() * size.width, random.nextFloat() * size.height)
        if (random.nextBoolean()) light.add(point) else dark.add(point)
    }
    onDrawWithContent {
        drawContent()
        drawPoints(light, PointMode.Points, Color.White.copy(alpha = 0.10f), strokeWidth = 1f)
        drawPoints(dark, PointMode.Points, Color.Black.copy(alpha = 0.05f), strokeWidth = 1f)
    }
}
