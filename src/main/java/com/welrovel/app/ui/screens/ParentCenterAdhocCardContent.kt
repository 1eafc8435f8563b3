package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.IconTile
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * Card body for the 临时计时 (adhoc timer) row in the parent center:
 * icon, title and status text, and a trailing 开始/结束 TextButton.
 *
 * Starting opens the adhoc dialog via [showAdhocDialog]; ending clears
 * the adhoc timer and shows a toast.
 */
@Composable
internal fun ColumnScope.ParentCenterAdhocCardContent(
    timeState: TimeState,
    showAdhocDialog: MutableState<Boolean>,
    toast: (String) -> Unit,
    colors: WelroVelColors,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconTile(Icons.Rounded.Timer, Color(0xFF5B7CFA), size = 36.dp, iconSize = 19.dp)
        Spacer(Modifier.width(10.dp))
        // The weight gives this column all the width the icon and button leave, so long status
        // text wraps here and the button stays at the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                if (timeState.adhocActive) I18n.t("临时计时中") else I18n.t("临时计时"),
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            // The "{0}" slot gets the remaining time in minutes; if the seconds are an integer
            // type, the division drops the remainder, so 119 seconds shows as 1 minute.
            Text(
                if (timeState.adhocActive)
                    I18n.t("剩余 {0} · 时间到只能家长解锁", formatMinutes(timeState.adhocRemainingSeconds / 60))
                else
                    I18n.t("从现在开始计时，适合把手机临时交给孩子"),
                fontSize = 9.5.sp, color = colors.muted,
            )
        }
        // The same adhocActive flag picks the title, the status line and the button, so all three
        // switch together.
        if (timeState.adhocActive) {
            // Ending happens at once, with no confirmation step. The card keeps showing this
            // button until the caller passes in a TimeState whose adhocActive is false.
            TextButton(onClick = { TimeEngine.clearAdhoc(); toast(I18n.t("已结束临时计时")) }) {
                Text(I18n.t("结束"), color = colors.danger, fontSize = 11.sp)
            }
        } else {
            // This only sets the shared flag. Whoever reads showAdhocDialog shows the dialog, and
            // that dialog is what actually starts the timer.
            TextButton(onClick = { showAdhocDialog.value = true }) {
                Text(I18n.t("开始"), color = colors.primary, fontSize = 11.sp)
            }
        }
    }
}
