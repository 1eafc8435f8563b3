/*
 * Builds a usage report screen from a TimeState: a header card with today's used time against the
 * daily limit, today's top apps, a seven-day bar chart, and a summary for today. ReportScreen
 * works out every figure before layout. lastSeven merges stored history with today's live counters
 * into seven DailyUsage entries, oldest first, and that one list feeds the chart, the average and
 * the over-limit count. App labels and icons come from the PackageManager through two file-level
 * caches keyed by package name. formatMinutesText turns minute counts into localized hour and
 * minute text for all the shown sections.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockClock
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.welrovel.app.engine.DailyUsage
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.ProgressBar
import com.welrovel.app.ui.components.SectionLabel
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.ui.theme.heroBrush
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Keyed by package name. Entries are only ever added, never removed, so a label stays cached for
 * the life of the process.
 */
private val reportLabelCache = LinkedHashMap<String, String>()
/**
 * getOrPut treats a stored null as absent, so a package whose icon failed to load is looked up
 * again on every call.
 */
private val reportIconCache = LinkedHashMap<String, ImageBitmap?>()

@Composable
fun ReportScreen(timeState: TimeState, onBack: () -> Unit) {
  val colors = LocalWelroVelColors.current
  val context = LocalContext.current
  // The limit is floored at 1 so that the percentage below never divides by zero; a limit of 0
  // becomes 1.
  val limit = timeState.dailyLimitSeconds.coerceAtLeast(1)
  val usedMinutes = timeState.totalUsedSeconds / 60
  // Seconds left are clamped at 0 before the integer division. With a limit of 3600 and 4000 used,
  // this gives 0; with 3590 seconds left, it gives 59 minutes.
  val remainingMinutes = ((limit - timeState.totalUsedSeconds).coerceAtLeast(0)) / 60
  // The value is clamped to 0..1, so the header bar and its percentage stop at 100% even when the
  // user is over the limit.
  val percent = (timeState.totalUsedSeconds.toFloat() / limit.toFloat()).coerceIn(0f, 1f)

  // Apps under 30 seconds are dropped, and the rest are sorted by seconds and cut to five. The
  // list is rebuilt only when the usage map changes.
  val apps = remember(timeState.appUsageSeconds) {
    timeState.appUsageSeconds.entries.filter { it.value >= 30 }.sortedByDescending { it.value }.take(5)
  }
  // The keys include the live total and the limit because today's entry is built from them, not
  // from the stored history.
  val rawDays = remember(timeState.history, timeState.totalUsedSeconds, timeState.dailyLimitSeconds) { lastSeven(timeState) }
  // The chart scale is the larger of the busiest day and today's limit, so the limit line fits.
  // With a peak of 5400 and a limit of 7200, the scale is 7200.
  val maxDay = remember(rawDays, timeState.dailyLimitSeconds) { (rawDays.maxOfOrNull { it.totalSeconds } ?: 0).coerceAtLeast(timeState.dailyLimitSeconds) }
  // The average counts all seven days, including zero-usage days, with integer division: 12600
  // seconds / 7 / 60 = 30 minutes.
  val avgMin = if (rawDays.isEmpty()) 0 else rawDays.sumOf { it.totalSeconds } / rawDays.size / 60
  // A day counts as over only if it has a stored limit and its total is strictly greater than that
  // limit; days with a null limit never count.
  val overDays = rawDays.count { it.dailyLimitSeconds != null && it.totalSeconds > it.dailyLimitSeconds }

  AppPage(title = I18n.t("使用报告"), onBack = onBack) {
    Spacer(Modifier.height(8.dp))
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(22.dp))
        .background(heroBrush())
        .padding(16.dp),
    ) {
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(I18n.t("今天已用"), color = colors.onSurface.copy(alpha = 0.65f), fontSize = 11.sp)
        Text(I18n.t("限额 {0}", formatMinutesText(limit / 60)), color = colors.onSurface.copy(alpha = 0.55f), fontSize = 9.5.sp)
      }
      Spacer(Modifier.height(4.dp))
      Text(formatMinutesText(usedMinutes), color = colors.onSurface, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
      Spacer(Modifier.height(8.dp))
      ProgressBar(percent, trackColor = colors.onSurface.copy(alpha = 0.12f), color = colors.onSurface.copy(alpha = 0.85f))
      Spacer(Modifier.height(6.dp))
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(I18n.t("已用 {0}%", (percent * 100).roundToInt()), color = colors.onSurface.copy(alpha = 0.6f), fontSize = 9.5.sp)
        Text(I18n.t("剩余 {0}", formatMinutesText(remainingMinutes)), color = colors.onSurface.copy(alpha = 0.6f), fontSize = 9.5.sp)
      }
    }

    SectionLabel(I18n.t("今日应用"))
    if (apps.isEmpty()) {
      Text(I18n.t("今天还没有使用记录。"), color = colors.muted, fontSize = 10.5.sp, modifier = Modifier.padding(vertical = 4.dp))
    } else {
      AppCard(modifier = Modifier, radius = 12.dp) {
        ReportTodayAppsContent(apps, context)
      }
    }

    SectionLabel(I18n.t("近 7 天"))
    AppCard(modifier = Modifier, radius = 14.dp) {
      ReportUsageStatsContent(rawDays, maxDay, timeState, avgMin, overDays)
    }

    SectionLabel(I18n.t("今天"))
    AppCard(modifier = Modifier, radius = 14.dp) {
      // Unlike the header percentage, this value has no upper clamp, so 9000 used against a 7200
      // limit shows 125.
      val usedPct = ((timeState.totalUsedSeconds.toFloat() / timeState.dailyLimitSeconds.coerceAtLeast(1).toFloat()) * 100).roundToInt().coerceAtLeast(0)
      StatRow(Icons.Default.Timer, I18n.t("已用时间"), I18n.t("{0}（{1}%）", formatMinutesText(timeState.totalUsedSeconds / 60), usedPct))
      HorizontalDivider(color = colors.line, thickness = 0.7.dp, modifier = Modifier.padding(vertical = 2.dp))
      ReportRewardContent(timeState)
    }

    Spacer(Modifier.height(10.dp))
    Text(
      if (RemoteSync.status(context).claimed) {
        I18n.t("本页显示最近 7 天的本地记录。远程同步会向已绑定家长提供使用数据。")
      } else {
        I18n.t("本页显示最近 7 天的本地记录。绑定家长端后会同步使用数据。")
      },
      color = colors.muted,
      fontSize = 9.5.sp,
    )
    Spacer(Modifier.height(24.dp))
  }
}

@Composable
internal fun ReportAppRow(context: Context, packageName: String, used: Int, maxUsed: Int) {
  val colors = LocalWelroVelColors.current
  // Remembered per package name. The file-level caches also share lookups across rows and
  // recompositions.
  val label = remember(packageName) { appLabel(context, packageName) }
  val icon = remember(packageName) { appIcon(context, packageName) }
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      modifier = Modifier
        .size(30.dp)
        .clip(RoundedCornerShape(9.dp))
        .background(colors.primary.copy(alpha = 0.1f)),
      contentAlignment = Alignment.Center,
    ) {
      // With no icon, the first character of the label is shown instead; that label is the package
      // name if the label lookup failed.
      if (icon != null) Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(30.dp))
      else Text(label.take(1), color = colors.primary, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
    Spacer(Modifier.width(9.dp))
    Column(Modifier.weight(1f)) {
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(formatMinutesText(used / 60), color = colors.muted, fontSize = 9.5.sp)
      }
      Spacer(Modifier.height(4.dp))
      // The bar is scaled to maxUsed from the caller, not to the daily limit, and is clamped to
      // 0..1.
      ProgressBar((used.toFloat() / maxUsed.toFloat()).coerceIn(0f, 1f), height = 4.dp, color = colors.primary)
    }
  }
}

@Composable
internal fun SevenDayChart(days: List<DailyUsage>, maxValue: Int, limit: Int) {
  val colors = LocalWelroVelColors.current
  val grid = colors.line.copy(alpha = 0.35f)
  val alert = colors.warning.copy(alpha = 0.45f)
  val bar = colors.primary
  Column {
    Canvas(modifier = Modifier.fillMaxWidth().height(140.dp)) {
      // An empty list draws nothing, not even the limit line.
      if (days.isEmpty()) return@Canvas
      // Each day gets an equal slot, and its bar takes 46% of the slot, centred by the left offset
      // below.
      val slotWidth = size.width / days.size.toFloat()
      val barWidth = slotWidth * 0.46f
      // top and bottom are the padding above and below the bars.
      val top = 6.dp.toPx(); val bottom = 18.dp.toPx()
      val height = size.height - top - bottom
      // The limit line's y position comes from limit/maxValue. With a limit of 3600 and a maxValue
      // of 7200, it sits halfway down the bar area.
      val limitY = top + height * (1f - limit.toFloat() / maxValue.toFloat())
      drawLine(color = alert, start = Offset(0f, limitY), end = Offset(size.width, limitY), strokeWidth = 1.5f.dp.toPx())
      days.forEachIndexed { index, day ->
        val left = index * slotWidth + (slotWidth - barWidth) / 2f
        val r = CornerRadius(barWidth / 2f, barWidth / 2f)
        drawRoundRect(color = grid, topLeft = Offset(left, top), size = Size(barWidth, height), cornerRadius = r)
        // The filled height is the day's share of maxValue, clamped so that days above the scale
        // stop at the full track.
        val h = height * (day.totalSeconds.toFloat() / maxValue.toFloat()).coerceIn(0f, 1f)
        // Heights are drawn at least 2px tall, so a zero-usage day still shows a sliver at the
        // bottom of its track.
        drawRoundRect(color = bar, topLeft = Offset(left, top + height - h), size = Size(barWidth, h.coerceAtLeast(2f)), cornerRadius = r)
      }
    }
    Row(modifier = Modifier.fillMaxWidth()) {
      days.forEach {
        // Drops the first five characters of the ISO date (the year and its dash) and turns the
        // remaining dash into a slash, giving a month/day label. Equal weights line the labels up
        // under the bar slots.
        Text(it.date.substring(5).replace('-', '/'), modifier = Modifier.weight(1f), color = colors.muted, fontSize = 8f.sp, textAlign = TextAlign.Center)
      }
    }
    Spacer(Modifier.height(4.dp))
    Text(I18n.t("橙色虚线为今日限额（{0}）", formatMinutesText(limit / 60)), color = colors.muted, fontSize = 8.5f.sp)
  }
}

@Composable
internal fun StatText(label: String, value: String) {
  val colors = LocalWelroVelColors.current
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Text(value, color = colors.onSurface, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
    Text(label, color = colors.muted, fontSize = 9.sp)
  }
}

@Composable
internal fun StatRow(icon: ImageVector, label: String, value: String) {
  val colors = LocalWelroVelColors.current
  Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = colors.muted)
    Spacer(Modifier.width(8.dp))
    Text(label, color = colors.muted, fontSize = 11.sp)
    Spacer(Modifier.weight(1f))
    Text(value, color = colors.onSurface, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
  }
}

private fun lastSeven(state: TimeState): List<DailyUsage> {
  val today = LocalDate.now()
  val historyByDate = state.history.associateBy { it.date }
  // Counting down from 6 to 0 puts the oldest day first and today last, matching the left-to-right
  // order of the chart.
  return (6 downTo 0).map { daysBack ->
    val date = today.minusDays(daysBack.toLong()).toString()
    // Today always comes from the live counters and limit, even if the history already has an
    // entry for today's date. Past days missing from the history are filled with zero usage, an
    // empty app map and no limit argument.
    if (daysBack == 0) DailyUsage(date, state.totalUsedSeconds, state.appUsageSeconds, state.dailyLimitSeconds)
    else historyByDate[date] ?: DailyUsage(date, 0, emptyMap())
  }
}

/**
 * If the package can't be resolved, the package name itself is returned and cached as the label.
 */
private fun appLabel(context: Context, packageName: String): String = reportLabelCache.getOrPut(packageName) {
  runCatching { val pm = context.packageManager; pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString() }.getOrElse { packageName }
}

private fun appIcon(context: Context, packageName: String): ImageBitmap? = reportIconCache.getOrPut(packageName) {
  // Icons are drawn into a 72×72 bitmap; any failure becomes null.
  runCatching { context.packageManager.getApplicationIcon(packageName).toBitmap(72, 72).asImageBitmap() }.getOrNull()
}

/**
 * Negative input is clamped to 0. 125 minutes gives hours and minutes (2 and 5), 120 gives hours
 * only, and 45 stays in minutes.
 */
internal fun formatMinutesText(minutes: Int): String {
  val safe = minutes.coerceAtLeast(0)
  val hours = safe / 60
  val rest = safe % 60
  return when {
    hours > 0 && rest > 0 -> I18n.t("{0} 小时 {1} 分", hours, rest)
    hours > 0 -> I18n.t("{0} 小时", hours)
    else -> I18n.t("{0} 分钟", safe)
  }
}
