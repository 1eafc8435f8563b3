/*
 * The rounded surface card that groups rows on every page, and the small muted label that heads
 * a group of cards.
 */
package com.welrovel.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.ui.theme.LocalWelroVelColors

/**
 * 白底圆角卡片，内容按列排布。padding 是卡片内边距；列表型卡片（一行行设置项）传小的 padding，
 * 让行自己的点击区域铺满卡片。
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    radius: Dp = 20.dp,
    elevation: Dp = 1.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalWelroVelColors.current
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(radius),
        color = colors.surface,
        contentColor = colors.onSurface,
        shadowElevation = elevation,
    ) {
        Column(Modifier.padding(padding), content = content)
    }
}

/** 卡片组上方的小标题。 */
@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp),
        color = LocalWelroVelColors.current.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
