/*
 * The 6-digit PIN keypad used by the parent gate and PIN setup: a title, a subtitle, six dots that
 * fill as digits are typed, an optional error line, and a 3×4 keypad with a delete key. The value
 * lives with the caller: each key press reports the new value through onChange, and the press that
 * makes the sixth digit also reports it through onComplete. Once six digits stand, further digit
 * presses are ignored until the caller clears or shortens the value, so onComplete fires once per
 * entry. A disabled pad ignores every key.
 */
package com.welrovel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.i18n.I18n.t
import com.welrovel.app.ui.theme.LocalWelroVelColors

private const val PIN_LENGTH = 6

/**
 * 6 位 PIN 键盘。value 由调用方保存；enabled 为 false 时（例如输错太多次被锁）所有按键无效。
 */
@Composable
fun PinPad(
    title: String,
    subtitle: String,
    value: String,
    error: String?,
    enabled: Boolean,
    onChange: (String) -> Unit,
    onComplete: (String) -> Unit,
) {
    val colors = LocalWelroVelColors.current
    val press: (String) -> Unit = { digit ->
        if (enabled && value.length < PIN_LENGTH) {
            val next = value + digit
            onChange(next)
            if (next.length == PIN_LENGTH) onComplete(next)
        }
    }
    val delete: () -> Unit = {
        if (enabled && value.isNotEmpty()) onChange(value.dropLast(1))
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.headlineMedium, color = colors.onSurface, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = colors.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(22.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            repeat(PIN_LENGTH) { i ->
                val filled = i < value.length
                Box(
                    Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(if (filled) colors.primary else colors.surface)
                        .border(1.5.dp, if (error != null) colors.danger else if (filled) colors.primary else colors.line, CircleShape)
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The line keeps its height when there is no error, so the keypad does not jump.
        Text(error ?: "", color = colors.danger, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.height(34.dp))
        val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))
        rows.forEach { keys ->
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                keys.forEach { PinKey(it, enabled) { press(it) } }
            }
            Spacer(Modifier.height(12.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.width(68.dp))
            PinKey("0", enabled) { press("0") }
            Box(
                Modifier.size(68.dp).clip(CircleShape).clickable(enabled = enabled, onClick = delete),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.Backspace,
                    contentDescription = t("删除"),
                    tint = if (enabled) colors.onSurface else colors.muted,
                )
            }
        }
    }
}

@Composable
private fun PinKey(digit: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = LocalWelroVelColors.current
    Box(
        Modifier
            .size(68.dp)
            .clip(CircleShape)
            .background(colors.surface)
            .border(1.dp, colors.line, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            digit,
            color = if (enabled) colors.onSurface else colors.muted,
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
