/*
 * Builds the screen for adding extra time and its history screen, both read from a TimeState the
 * caller passes in. RewardsScreen shows today's used and limit counts, fixed +5/+15/+30 buttons, a
 * custom-amount dialog and low-friction actions. These actions call applyAdd, unlockOnce or
 * TimeEngine.exemptToday, then invoke onDone. Which dialog is open and the custom amount are kept
 * as remembered Compose state. RewardsHistoryScreen lists the RewardRecord entries newest first
 * and offers one more add through onAdd.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.data.LimitMode
import com.welrovel.app.engine.RewardRecord
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.ui.theme.WelroVelColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Nothing here changes TimeState directly: every action goes through TimeEngine or unlockOnce, and
 * onDone runs only after a successful action. Dialog visibility and the custom amount survive
 * recomposition but start again at false, false and 20 each time the screen enters composition.
 */
@Composable
fun RewardsScreen(timeState: TimeState, onBack: () -> Unit, onDone: () -> Unit, onHistory: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalWelroVelColors.current
    var showCustom by remember { mutableStateOf(false) }
    var showExempt by remember { mutableStateOf(false) }
    var customMinutes by remember { mutableIntStateOf(20) }
    // Clamped so the header never shows a negative count. For example, limit 3 and used 5 gives
    // -2, which is shown as 0.
    val remaining = (timeState.rewardsLimit - timeState.rewardsUsed).coerceAtLeast(0)
    // In SESSIONS mode the add controls stay enabled even when nothing remains. In other modes,
    // limit 3 and used 3 gives remaining 0, so canAdd is false and all add controls are greyed
    // out.
    val canAdd = remaining > 0 || timeState.limitMode == LimitMode.SESSIONS

    AppPage(title = I18n.t("加时"), onBack = onBack) {
        Card(colors = CardDefaults.cardColors(containerColor = colors.surface), shape = RoundedCornerShape(20.dp)) {
            RewardsHeaderContent(colors, remaining, timeState)
        }
        // This label checks only used against limit and ignores the mode, so in SESSIONS mode it
        // can read as used up while the buttons below stay enabled.
        Text(if (timeState.rewardsUsed >= timeState.rewardsLimit) I18n.t("今天已用完") else I18n.t("固定加时"), color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each preset passes a fixed minute count. Whether the time is actually granted is
            // decided by TimeEngine.addTime inside applyAdd, not by canAdd.
            RewardButton("+5", I18n.t("5 分钟"), colors.warning, Modifier.weight(1f), canAdd) { applyAdd(onDone, context, 5) }
            RewardButton("+15", I18n.t("15 分钟"), colors.primary, Modifier.weight(1f), canAdd) { applyAdd(onDone, context, 15) }
            RewardButton("+30", I18n.t("30 分钟"), colors.success, Modifier.weight(1f), canAdd) { applyAdd(onDone, context, 30) }
        }
        // Opening the dialog keeps whatever customMinutes was last set to, so the slider reopens
        // at the previous value instead of resetting to 20.
        OutlinedButton(onClick = { showCustom = true }, enabled = canAdd, modifier = Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(18.dp)) {
            Icon(Icons.Filled.Tune, null)
            Spacer(Modifier.width(6.dp))
            Text(I18n.t("自定义加时"), fontWeight = FontWeight.Bold)
        }
        Text(I18n.t("低干扰操作"), color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Card(colors = CardDefaults.cardColors(containerColor = colors.surface), shape = RoundedCornerShape(18.dp)) {
            Column {
                // The unlock-once action is only offered in SESSIONS mode. In other modes the card
                // holds just the history and exempt rows.
                if (timeState.limitMode == LimitMode.SESSIONS) {
                    ActionRow(Icons.Filled.LockOpen, I18n.t("仅解锁本次"), I18n.t("下次倒计时重新开始"), colors.success) { unlockOnce(onDone, context) }
                }
                ActionRow(Icons.Filled.AccessTime, I18n.t("查看本次加时记录"), I18n.t("今天已花掉的加时额度"), colors.warning, onClick = onHistory)
                // Exempting the whole day does not act right away. It only sets showExempt, so the
                // confirmation dialog below must be accepted first.
                ActionRow(Icons.Filled.Bedtime, I18n.t("今天免锁"), I18n.t("明日 00:00 后重新生效"), colors.danger, onClick = { showExempt = true })
            }
        }
    }

    // The confirm button hides the dialog before calling applyAdd. The dialog is therefore gone
    // even when addTime refuses and only a toast appears.
    if (showCustom) {
        AlertDialog(
            onDismissRequest = { showCustom = false },
            confirmButton = {
                TextButton(onClick = { showCustom = false; applyAdd(onDone, context, customMinutes) }) { Text(I18n.t("确认加时"), fontWeight = FontWeight.Bold, color = colors.primary) }
            },
            dismissButton = { TextButton(onClick = { showCustom = false }) { Text(I18n.t("取消"), color = colors.muted) } },
            title = { Text(I18n.t("自定义加时"), fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(I18n.t("{0} 分钟", customMinutes), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = colors.primary)
                    // The range 5 to 120 has 23 five-minute intervals, and steps = 22 gives 24
                    // stops, one per multiple of 5. The rounding in onValueChange gives the same
                    // result anyway: a raw 47 becomes 47/5 = 9.4, rounds to 9, and becomes 45. A
                    // raw 122 would round to 120 and is kept inside the range by coerceIn.
                    Slider(
                        value = customMinutes.toFloat(),
                        // snap to 5-minute steps
                        onValueChange = { customMinutes = ((it / 5).roundToInt() * 5).coerceIn(5, 120) },
                        valueRange = 5f..120f,
                        steps = 22,
                    )
                }
            },
        )
    }

    // Only the confirm button exempts the day: it calls TimeEngine.exemptToday, shows a toast and
    // then calls onDone. Dismissing the dialog or tapping the keep-locked button changes nothing.
    if (showExempt) {
        AlertDialog(
            onDismissRequest = { showExempt = false },
            confirmButton = {
                TextButton(onClick = { showExempt = false; TimeEngine.exemptToday(); Toast.makeText(context, I18n.t("今天已豁免"), Toast.LENGTH_SHORT).show(); onDone() }) { Text(I18n.t("确认"), fontWeight = FontWeight.Bold, color = colors.danger) }
            },
            dismissButton = { TextButton(onClick = { showExempt = false }) { Text(I18n.t("保持锁定"), color = colors.muted) } },
            title = { Text(I18n.t("今天免锁"), fontWeight = FontWeight.Bold) },
            text = { Text(I18n.t("本日锁定将被关闭，手机立即可用。到明天 00:00 后才重新生效。")) },
        )
    }
}

/**
 * Shared by the three preset buttons and the custom dialog. The Boolean from TimeEngine.addTime
 * picks the branch. On true, a toast names the minutes and onDone runs. On false, only a used-up
 * toast is shown and onDone is not called, so the caller stays on the screen.
 */
internal fun applyAdd(onDone: () -> Unit, context: Context, minutes: Int) {
    val added = TimeEngine.addTime(minutes)
    if (added) {
        Toast.makeText(context, I18n.t("已加时 {0} 分钟", minutes), Toast.LENGTH_SHORT).show()
        onDone()
    } else {
        Toast.makeText(context, I18n.t("今天加时次数用完了"), Toast.LENGTH_SHORT).show()
    }
}

/** The rewards header: today's used/limit count and, outside SESSIONS mode, the rewards left. */
@Composable
internal fun ColumnScope.RewardsHeaderContent(colors: WelroVelColors, remaining: Int, timeState: TimeState) {
    // The left column always shows used/limit as raw numbers, so used can appear larger than
    // limit, for example 5/3.
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(I18n.t("今日已加时"), color = colors.muted, fontSize = 12.sp)
            Text("${timeState.rewardsUsed}/${timeState.rewardsLimit}", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        }
        // The remaining count is hidden in SESSIONS mode, where canAdd does not depend on it.
        if (timeState.limitMode != LimitMode.SESSIONS) {
            Column(horizontalAlignment = Alignment.End) {
                Text(I18n.t("剩余"), color = colors.muted, fontSize = 12.sp)
                // Red exactly at zero, green for any positive count. The value was already clamped
                // at 0 by the caller.
                Text("$remaining", color = if (remaining == 0) colors.danger else colors.success, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Disabled buttons swap the tint for the theme line colour and ignore clicks. clip comes before
 * background and border so the fill stays inside the rounded shape. clickable comes before padding
 * so the whole padded area responds to taps.
 */
@Composable
internal fun RewardButton(label: String, sub: String, tint: Color, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = LocalWelroVelColors.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (enabled) tint.copy(alpha = 0.10f) else colors.line.copy(alpha = 0.35f))
            .border(1.dp, if (enabled) tint.copy(alpha = 0.25f) else colors.line, RoundedCornerShape(18.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = if (enabled) tint else colors.muted, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(sub, color = colors.muted, fontSize = 9.sp)
    }
}

/**
 * A null tint falls back to colors.primary. When enabled is false, the icon, its background and
 * the title switch to muted or line colours and clicks are ignored. The calls in this file leave
 * enabled at true.
 */
@Composable
internal fun ActionRow(icon: ImageVector, title: String, subtitle: String, tint: Color? = null, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = LocalWelroVelColors.current
    val color = tint ?: colors.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (enabled) color.copy(alpha = 0.12f) else colors.line.copy(alpha = 0.4f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, tint = if (enabled) color else colors.muted, modifier = Modifier.size(17.dp))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, color = if (enabled) colors.onSurface else colors.muted)
            Text(subtitle, color = colors.muted, fontSize = 9.5.sp)
        }
    }
}

@Composable
fun RewardsHistoryScreen(timeState: TimeState, onBack: () -> Unit, onAdd: () -> Unit) {
    val colors = LocalWelroVelColors.current
    // Sorted by timestamp, largest first, so the newest record is at the top. The list is
    // re-sorted on every recomposition.
    val records = timeState.rewardRecords.sortedByDescending { it.timestamp }
    val en = I18n.isEnglish()
    // Keyed on the language flag, so switching language builds a new day format, while otherwise
    // the same SimpleDateFormat is reused.
    val dayFormat = remember(en) { if (en) SimpleDateFormat("MMM d", Locale.ENGLISH) else SimpleDateFormat("MM 月 dd 日", Locale.CHINA) }
    // The time part is always 24-hour HH:mm, whatever the language.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.CHINA) }
    AppPage(title = I18n.t("加时记录"), onBack = onBack) {
        Spacer(Modifier.height(8.dp))
        Text(I18n.t("今天已加时 {0}/{1} 次", timeState.rewardsUsed, timeState.rewardsLimit), color = colors.muted, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))
        if (records.isEmpty()) {
            AppCard(padding = 16.dp) {
                Text(I18n.t("还没有加时记录。"), color = colors.muted)
            }
        } else {
            AppCard(padding = 6.dp) {
                records.forEachIndexed { index, record ->
                    val date = Date(record.timestamp)
                    RewardRecordRow(record, "${dayFormat.format(date)} ${timeFormat.format(date)}")
                    // A one-pixel-high divider goes between rows only: index < lastIndex skips it
                    // after the final record, and a single record gets none.
                    if (index < records.lastIndex) Spacer(Modifier.height(1.dp).fillMaxWidth().background(colors.line))
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Uses the same rule as RewardsScreen, written with used < limit instead of a clamped
        // remaining count. For example, used 2 and limit 3 allows one more add.
        val canAdd = timeState.limitMode == LimitMode.SESSIONS || timeState.rewardsUsed < timeState.rewardsLimit
        // Unlike the main screen's label, the used-up text appears only outside SESSIONS mode, so
        // in SESSIONS mode the button always reads as adding again.
        PrimaryButton(if (timeState.limitMode != LimitMode.SESSIONS && timeState.rewardsUsed >= timeState.rewardsLimit) I18n.t("今天已用完") else I18n.t("再加一次"), onAdd, enabled = canAdd)
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun RewardRecordRow(record: RewardRecord, time: String) {
    val colors = LocalWelroVelColors.current
    // Only "add" and "unlock" are matched. Any other kind string, including one this code does not
    // know, is labelled and coloured as a day exemption.
    val (label, color) = when (record.kind) {
        "add" -> I18n.t("加时 {0} 分钟", record.minutes) to colors.primary
        "unlock" -> I18n.t("仅解锁本次") to colors.success
        else -> I18n.t("今日豁免") to colors.danger
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 999.dp corner radius on a 7.dp box turns it into a round coloured dot.
        Box(Modifier.size(7.dp).clip(RoundedCornerShape(999.dp)).background(color))
        Spacer(Modifier.width(9.dp))
        Text(label, modifier = Modifier.weight(1f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(time, color = colors.muted, fontSize = 10.sp, textAlign = TextAlign.End)
    }
}
