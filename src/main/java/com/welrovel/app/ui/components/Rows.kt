/*
 * Setting rows used inside AppCard: SettingRow (icon, title, subtitle, then a trailing control or
 * a chevron when the row opens something) and ToggleRow (the same layout with a switch).
 */
package com.welrovel.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.ui.theme.LocalWelroVelColors

/**
 * 设置行。onClick 为 null 时整行不可点；没有 trailing 且可点时右侧显示箭头。
 * testTag 只在传入时加到整行上。
 */
@Composable
fun SettingRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    testTag: String? = null,
) {
    val colors = LocalWelroVelColors.current
    // The modifier is built step by step so that testTag and clickable are added only when they
    // are given. A row without onClick gets no click handling or ripple.
    var rowModifier = Modifier.fillMaxWidth()
    if (testTag != null) rowModifier = rowModifier.testTag(testTag)
    // clickable comes before padding, so the touch area and ripple cover the padded row and not
    // just its content.
    if (onClick != null) rowModifier = rowModifier.clickable(onClick = onClick)
    Row(
        rowModifier.padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tile always uses the primary colour here. ToggleRow changes it to muted when
        // disabled.
        IconTile(icon, colors.primary, size = 34.dp, iconSize = 19.dp)
        Spacer(Modifier.width(11.dp))
        // weight(1f) gives the text column all the width left over, which pushes the trailing
        // control or chevron to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = colors.muted, fontSize = 10.sp, lineHeight = 14.sp)
        }
        Spacer(Modifier.width(8.dp))
        // trailing takes precedence over the chevron: a row with both onClick and trailing shows
        // only the trailing control. A row with neither shows nothing at the end.
        if (trailing != null) {
            trailing()
        } else if (onClick != null) {
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = colors.muted, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * 带开关的设置行。enabled 为 false 时开关置灰且不响应；整行点击与点开关效果相同。
 */
@Composable
fun ToggleRow(
    icon: ImageVector,
    title: String,
    description: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = LocalWelroVelColors.current
    // A click on the row reports !checked through the same callback as the switch, so both paths
    // report the same new value. The checked state itself stays with the caller.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the row is disabled, the tile dims to muted, so the whole row looks inactive along
        // with the switch.
        IconTile(icon, if (enabled) colors.primary else colors.muted, size = 34.dp, iconSize = 19.dp)
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(description, color = colors.muted, fontSize = 10.sp, lineHeight = 14.sp)
        }
        Spacer(Modifier.width(8.dp))
        // A tap on the switch is handled by the switch's own onCheckedChange rather than by the
        // row's clickable. The switch also passes the opposite of checked.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.onPrimary,
                checkedTrackColor = colors.primary,
                uncheckedTrackColor = colors.line,
            ),
        )
    }
}
