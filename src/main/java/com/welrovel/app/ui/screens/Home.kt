/*
 * Renders the child-facing home screen from an AppSettings and a TimeState snapshot: a header, an
 * optional accessibility warning, a countdown card, a lock-status card, per-app usage and per-app
 * limits, and buttons that call the supplied callbacks. HomeScreen first turns TimeState into mode
 * flags (grace, ad-hoc, break, sessions done), and those flags choose the countdown, progress
 * ratio, texts and chips shown, with grace checked before the others. The app lists come from
 * buildUsedApps and buildLimitedApps, which resolve labels and icons through the package manager
 * and store them in two file-level maps shared by every call. The helpers at the end format
 * seconds or minutes into timer and duration strings through I18n.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.ThemeMode
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.BrandMark
import com.welrovel.app.ui.components.ProgressBar
import com.welrovel.app.ui.components.StatusChip
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.util.PermissionUtils
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * Usage rows take colors by rank, index modulo the list size; buildUsedApps keeps at most five
 * rows, so with these five colors no two rows share a color.
 */
private val appPalette = listOf(
    Color(0xFF1F2430), Color(0xFFC9A227), Color(0xFF2FBF71), Color(0xFF5B7CFA), Color(0xFFFF8B5C))
/**
 * Keyed by package name and never cleared, so a label resolved once stays for the life of the
 * process, including the package-name fallback stored when lookup fails.
 */
private val appLabelCache = mutableMapOf<String, String>()
/**
 * getOrPut treats a stored null as absent, so a package whose icon failed to load is looked up
 * again on every build rather than served from this map.
 */
private val appIconCache = mutableMapOf<String, ImageBitmap?>()

@Composable
fun HomeScreen(settings: AppSettings, timeState: TimeState, onParent: () -> Unit, onLockPreview: () -> Unit, onLeaveMessage: () -> Unit) {
    val c = LocalWelroVelColors.current
    // remember has no keys, so the greeting is fixed when the screen first composes and does not
    // change if the hour crosses 12 or 18 while it stays shown; hours 18 through 4 fall to the
    // last branch.
    val greeting = remember {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        when (h) { in 5..11 -> I18n.t("早上好"); in 12..17 -> I18n.t("下午好"); else -> I18n.t("晚上好") }
    }
    val limitSeconds = timeState.limitSeconds
    val grace = timeState.graceActive
    val adhocActive = timeState.adhocActive
    // A BREAK reason counts as a break only when neither grace nor today's exemption applies,
    // whereas sessionsDone is suppressed by grace alone.
    val breakActive = timeState.reason == LockReason.BREAK && !grace && !timeState.exemptToday
    val sessionsDone = timeState.reason == LockReason.SESSIONS_DONE && !grace

    // Seconds shown on the big timer, depending on which countdown is running
    val displaySeconds = when {
        // Order sets precedence: if grace and ad-hoc are both active, the grace countdown is the
        // one displayed.
        grace -> timeState.graceRemainingSeconds
        adhocActive -> timeState.adhocRemainingSeconds
        breakActive -> timeState.breakRemainingSeconds
        else -> timeState.remainingSeconds
    }

    // The ratio is zero in grace, break and sessions-done states. Ad-hoc example: 10 minutes with
    // 150 s left gives 150 / 600 = 0.25. Both divisions are guarded, so a zero length or limit
    // yields 0 instead of dividing by zero.
    val remainingRatio = if (grace || breakActive || sessionsDone) 0f
        else if (adhocActive) {
            if (timeState.adhocMinutes > 0) timeState.adhocRemainingSeconds.toFloat() / (timeState.adhocMinutes * 60) else 0f
        }
        else if (limitSeconds > 0) timeState.remainingSeconds.toFloat() / limitSeconds else 0f

    // The first matching branch wins, so an exempt day shows the exemption text even while grace
    // or a break is also flagged.
    val statusText = when {
        timeState.exemptToday -> I18n.t("今天已豁免")
        grace -> I18n.t("家长解锁中")
        adhocActive -> I18n.t("临时计时")
        breakActive -> I18n.t("先休息一下")
        sessionsDone -> I18n.t("今天的次数用完了")
        timeState.limitMode == LimitMode.SESSIONS -> I18n.t("本次还可以玩")
        else -> I18n.t("今天还可以玩")
    }
    val labelText = when {
        // A grace period with no positive remaining seconds gets its own label, matching the
        // non-numeric timer text used for that case on the big clock.
        grace -> if (timeState.graceRemainingSeconds > 0) I18n.t("解锁剩余") else I18n.t("本次亮屏")
        adhocActive -> I18n.t("剩余")
        breakActive -> I18n.t("休息剩余")
        sessionsDone -> I18n.t("明天再来")
        else -> I18n.t("时 : 分")
    }

    // Re-check the accessibility service whenever the screen resumes
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once when first composed; after that only ON_RESUME updates it, so returning from the
    // system settings page refreshes the warning.
    var accessibilityOk by remember { mutableStateOf(PermissionUtils.isAccessibilityEnabled(context)) }
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer, and onDispose removes
    // the old one so it does not outlive the screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                accessibilityOk = PermissionUtils.isAccessibilityEnabled(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // remember compares keys with equals, so the list is rebuilt only when the usage map's
    // contents change, not on every recomposition.
    val usedApps = remember(timeState.appUsageSeconds) {
        buildUsedApps(context, timeState.appUsageSeconds)
    }
    // Depends on both maps, since remaining time changes when either the limits or the usage
    // change.
    val limitedApps = remember(timeState.appLimits, timeState.appUsageSeconds) {
        buildLimitedApps(context, timeState.appLimits, timeState.appUsageSeconds)
    }
    // Integer division truncates, so 119 s of use counts as 1 minute.
    val totalUsedMinutes = timeState.totalUsedSeconds / 60

    Column(Modifier.fillMaxSize().background(c.background).statusBarsPadding().navigationBarsPadding()) {
        // The weighted Box takes all height left after the system-bar padding and centres a column
        // capped at 560 dp wide, so wide screens get a centred strip.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
            Column(Modifier.widthIn(max = 560.dp).fillMaxHeight()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            BrandMark(size = 34.dp)
            Spacer(Modifier.width(9.dp))
            Text(I18n.t("时间约定"), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(8.dp))
            if (timeState.locked) {
                StatusChip(I18n.t("已锁定"), c.danger)
            } else {
                StatusChip(I18n.t("管控中"))
            }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onParent) {
                Icon(Icons.Rounded.Settings, contentDescription = I18n.t("家长中心"), tint = c.onSurface)
            }
        }
        // weight(1f) gives the scrolling list the height left under the fixed top row, so the row
        // stays in place while the list scrolls.
        LazyColumn(Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Header
            item {
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column {
                        Text(greeting, color = c.muted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(3.dp))
                        Text(I18n.t("小朋友"),
                            fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }

            // Permission warning
            if (!accessibilityOk) {
                // Added to the list only while the service is off; tapping opens the settings
                // screen, and the ON_RESUME check removes the row once the user comes back with it
                // enabled.
                item {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(15.dp))
                            .background(c.danger.copy(alpha = 0.10f))
                            .clickable { PermissionUtils.openAccessibilitySettings(context) }
                            .padding(13.dp, 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Rounded.Warning, contentDescription = null, tint = c.danger, modifier = Modifier.size(24.dp))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(I18n.t("需要开启无障碍才能自动计时"), fontWeight = FontWeight.ExtraBold, fontSize = 12.sp)
                            Text(I18n.t("点击前往开启，手动计时可先用"), color = c.muted, fontSize = 10.5.sp)
                        }
                        Icon(Icons.Rounded.KeyboardArrowRight, contentDescription = null, tint = c.muted, modifier = Modifier.size(18.dp))
                    }
                }
            }

            // Clock hero card
            item {
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(25.dp)) {
                    Column(Modifier.fillMaxWidth().padding(22.dp, 20.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column {
                                Text(I18n.t("倒计时"), color = c.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(statusText, color = c.onSurface, fontWeight = FontWeight.ExtraBold, fontSize = 12.sp)
                            }
                            Spacer(Modifier.weight(1f))
                            if (grace) StatusChip(I18n.t("家长解锁"), c.success)
                            else if (breakActive) StatusChip(I18n.t("休息中"), c.danger)
                            else if (sessionsDone) StatusChip(I18n.t("已完成"), c.danger)
                            else if (adhocActive) StatusChip(I18n.t("临时计时"), c.danger)
                            else if (timeState.locked) StatusChip(I18n.t("已锁定"), c.danger)
                            else StatusChip("♥ ${I18n.t("让我保护你")}")
                        }
                        Column(Modifier.fillMaxWidth().padding(top = 22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The timer shows whole minutes as HH:MM, truncating: 3725 s becomes
                            // 62 minutes and "01:02". During grace with nothing left it shows a
                            // word instead of 00:00.
                            Text(
                                if (grace && displaySeconds <= 0) I18n.t("解锁中") else formatTimer(displaySeconds / 60),
                                color = c.onSurface, fontSize = 68.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 72.sp)
                            Text(labelText, color = c.onSurface, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            if (grace) {
                                Text(I18n.t("家长暂时打开了屏幕。可在『家长中心』立即重新休息。"),
                                    color = c.muted, fontSize = 11.sp,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.padding(horizontal = 14.dp))
                            } else if (!breakActive && !sessionsDone && (adhocActive || limitSeconds > 0)) {
                                // Reached only outside grace, break and sessions-done, and only
                                // when an ad-hoc timer runs or a positive daily limit exists, so
                                // no bar is drawn for an unlimited day.
                                Spacer(Modifier.height(8.dp))
                                // The bar turns to the danger color once the remaining share is
                                // 0.2 or less, e.g. 0.15 of the limit left.
                                ProgressBar(remainingRatio, color = if (remainingRatio > 0.2f) c.success else c.danger)
                                Spacer(Modifier.height(6.dp))
                                // This text rounds to the nearest minute while the big timer
                                // truncates: 150 s shows "00:02" above but rounds to 3 minutes
                                // here.
                                Text(I18n.t("剩余 {0}", formatRemaining(displaySeconds)),
                                    color = c.muted, fontSize = 9.5.sp)
                            }
                        }
                    }
                }
            }

            // Lock status
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text(I18n.t("锁应用相关"), color = c.muted, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.height(6.dp))
                        if (timeState.locked) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Rounded.Lock, contentDescription = null, tint = c.danger, modifier = Modifier.size(12.dp))
                                Spacer(Modifier.width(4.dp))
                                Text(I18n.t("已锁定"), color = c.muted, fontSize = 11.sp)
                            }
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = c.success)
                                Spacer(Modifier.width(8.dp))
                                Text(I18n.t("暂无锁定项"), fontSize = 12.sp)
                                Text("  ${I18n.t("管控中")}", color = c.muted, fontSize = 9.5.sp)
                            }
                        }
                    }
                }
            }

            // App usage header
            item {
                Column {
                    Text("☆ ${I18n.t("今日 App 使用")}", fontWeight = FontWeight.ExtraBold, fontSize = 12.sp)
                    // usedApps drops apps under 30 s, so the empty-state message can appear even
                    // when totalUsedSeconds is above zero.
                    Text(if (usedApps.isEmpty()) I18n.t("暂无记录，授予权限后自动统计") else I18n.t("今日共 {0} 分钟", totalUsedMinutes),
                        color = c.muted, fontSize = 9.5.sp)
                }
            }

            // App usage rows
            item {
                // All usage rows sit in a single lazy item; with at most five rows, composing them
                // together stays small.
                if (usedApps.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        // Bar length is whole minutes over 90, capped at 1: 45 minutes gives 0.5,
                        // and 120 minutes gives a full bar.
                        usedApps.forEach { app -> AppUsageRow(app.label, app.icon, app.seconds / 60, ((app.seconds / 60).toFloat() / 90).coerceAtMost(1f), app.color) }
                    }
                }
            }

            // App-level time limits
            if (limitedApps.isNotEmpty()) {
                // The heading and rows are both added only when at least one app limit exists.
                item {
                    Text(I18n.t("App 时间限制"), color = c.muted, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold)
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        // buildLimitedApps clamps remaining time at zero, so exhausted here means
                        // exactly zero seconds left.
                        limitedApps.forEach { app -> LimitedAppRow(app.label, app.icon, app.remainingSeconds, app.limitSeconds, app.remainingSeconds <= 0) }
                    }
                }
            }

            item {
                HorizontalDivider(color = c.muted.copy(alpha = 0.2f))
            }

            // Actions
            item {
                Button(onClick = onParent, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = c.onSurface)) {
                    Icon(Icons.Rounded.Lock, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(I18n.t("家长中心"))
                }
            }
            item {
                OutlinedButton(onClick = onLeaveMessage, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = c.onSurface)) {
                    Icon(Icons.Rounded.Edit, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(I18n.t("留言"))
                }
            }
            item {
                TextButton(onClick = onLockPreview, modifier = Modifier.fillMaxWidth()) {
                    Text(I18n.t("预览锁屏页"), color = c.muted, fontSize = 10.5.sp)
                }
            }
            // Only the KIDS theme gets this closing note, which points to the same message screen
            // as the outlined button above.
            if (settings.themeMode == ThemeMode.KIDS) {
                item {
                    Text(
                        "◡\n${I18n.t("爸爸给你留了一句话")}。打开『${I18n.t("留言")}』，陪约提醒也都在那里。",
                        color = LocalWelroVelColors.current.onSurface, fontSize = 11.5.sp, lineHeight = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
            }
        }
    }
}

/**
 * Draws one usage row: icon tile, name, minutes formatted by formatLimit, and a bar in the row's
 * palette color; the ratio is clamped again here so any caller value stays within 0..1.
 */
@Composable
private fun AppUsageRow(name: String, icon: ImageBitmap?, minutes: Int, ratio: Float, color: Color) {
    val c = LocalWelroVelColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppIcon(icon, name, color, 34.dp)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(name, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(formatLimit(minutes), color = c.muted, fontSize = 9.5.sp)
            }
            Spacer(Modifier.height(5.dp))
            ProgressBar(ratio.coerceIn(0f, 1f), height = 4.dp, color = color)
        }
    }
}

@Composable
private fun LimitedAppRow(name: String, icon: ImageBitmap?, remainingSeconds: Int, limitSeconds: Int, exhausted: Boolean) {
    val c = LocalWelroVelColors.current
    val tint = if (exhausted) c.danger else c.success
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppIcon(icon, name, tint, 30.dp)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(name, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                val text = if (exhausted) I18n.t("已用完") else I18n.t("剩余 {0}", formatRemaining(remainingSeconds))
                Text(text, color = tint, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            // Used share example: limit 1800 s with 600 s left gives 1200 / 1800 ≈ 0.67. A zero
            // limit shows a full bar rather than dividing by zero.
            val r = if (limitSeconds > 0) ((limitSeconds - remainingSeconds).toFloat() / limitSeconds).coerceIn(0f, 1f) else 1f
            ProgressBar(r, height = 3.dp, color = tint)
        }
    }
}

/**
 * Draws a rounded colored tile with a shadow tinted by the same color and a light-to-dark gradient
 * on top; the corner radius is 30% of size, so a 34 dp tile gets about 10.2 dp corners.
 */
@Composable
private fun AppIcon(icon: ImageBitmap?, name: String, color: Color, size: Dp) {
    val shine = Brush.linearGradient(
        0f to Color.White.copy(alpha = .42f), 0.5f to Color.White.copy(alpha = .02f),
        1f to Color.Black.copy(alpha = .10f))
    Box(Modifier.size(size)
        .shadow(5.dp, RoundedCornerShape(size * 0.30f), ambientColor = color.copy(alpha = .4f), spotColor = color.copy(alpha = .3f))
        .clip(RoundedCornerShape(size * 0.30f))
        .background(color)
        .background(shine),
        contentAlignment = Alignment.Center) {
        if (icon != null) {
            Image(bitmap = icon, contentDescription = null, modifier = Modifier.fillMaxSize())
        } else {
            // Without an icon the tile shows the first character of the name at 35% of the tile
            // size, e.g. about 11.9 sp for 34 dp; an empty name yields an empty text.
            Text(name.take(1), color = Color.White, fontSize = (size.value * 0.35f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Lookup throws if the package is not installed; runCatching turns that into the package name
 * itself, which is then stored so the failure is not retried.
 */
private fun appLabel(context: Context, pkg: String): String = appLabelCache.getOrPut(pkg) {
    runCatching {
        context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrElse { pkg }
}

/**
 * The icon drawable is rendered into a 96 × 96 bitmap whatever the display size; any failure
 * yields null, which makes AppIcon fall back to the letter tile.
 */
private fun appIcon(context: Context, pkg: String): ImageBitmap? = appIconCache.getOrPut(pkg) {
    runCatching {
        context.packageManager.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap()
    }.getOrNull()
}

// Top five apps used for at least 30 seconds, most used first
private fun buildUsedApps(context: Context, usage: Map<String, Int>): List<UsedApp> =
    usage.entries
        .filter { it.value >= 30 }
        .sortedByDescending { it.value }
        .take(5)
        .mapIndexed { i, e ->
            UsedApp(e.key, appLabel(context, e.key), appIcon(context, e.key), e.value, appPalette[i % appPalette.size])
        }

/**
 * Limits arrive in minutes and usage in seconds; a package absent from usage counts as 0 s used.
 * Example: 30-minute limit with 2000 s used gives 1800 − 2000, clamped to 0. Sorting ascending
 * puts exhausted apps first.
 */
private fun buildLimitedApps(context: Context, limits: Map<String, Int>, usage: Map<String, Int>): List<LimitedApp> =
    limits.map { (pkg, limitMin) ->
        val limitSec = limitMin * 60
        val usedSec = usage[pkg] ?: 0
        LimitedApp(pkg, appLabel(context, pkg), appIcon(context, pkg), limitSec, (limitSec - usedSec).coerceAtLeast(0))
    }.sortedBy { it.remainingSeconds }

/**
 * Rounds to the nearest minute before choosing a form: 89 s → 1.48 → 1 minute; 29 s → 0 → the
 * under-a-minute text; 3630 s → 60.5 → 61 → 1 hour 1 minute. Zero or negative input lands in the
 * last branch.
 */
private fun formatRemaining(seconds: Int): String {
    val m = (seconds / 60f).roundToInt()
    return if (m >= 60) {
        val h = m / 60
        val r = m % 60
        if (r > 0) I18n.t("{0} 小时 {1} 分", h, r) else I18n.t("{0} 小时", h)
    } else if (m > 0) I18n.t("{0} 分钟", m)
    else I18n.t("不到 1 分钟")
}

/**
 * Hours are not wrapped at 24, so 1500 minutes prints as "25:00"; each part is padded to at least
 * two digits.
 */
internal fun formatTimer(minutes: Int): String {
    val h = minutes / 60
    val m = minutes % 60
    return "%02d:%02d".format(h, m)
}

/**
 * Chooses a form from the split: 90 → 1 hour 30, 120 → 2 hours, 45 → 45 minutes; 0 falls to the
 * minutes form and shows 0.
 */
internal fun formatLimit(minutes: Int): String {
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h > 0 && m > 0 -> I18n.t("{0} 小时 {1} 分", h, m)
        h > 0 -> I18n.t("{0} 小时", h)
        else -> I18n.t("{0} 分钟", minutes)
    }
}
