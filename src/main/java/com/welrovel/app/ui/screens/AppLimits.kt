/*
 * Shows the daily screen-time limits screen: launchable apps are split into a "restricted" card,
 * where each app's minute limit can be stepped up or down or removed, and an "all apps" card,
 * where tapping an app restricts it with the default limit. AppLimitsScreen keeps a local copy of
 * settings.appLimits and routes every edit through updateLimit. updateLimit rewrites that copy,
 * logs an analytics event and passes the new map to onChange. The row composables only receive
 * values and callbacks and never touch the map. Today's usage comes from TimeState as seconds per
 * package name and is shown as whole minutes.
 */
package com.welrovel.app.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.data.AppSettings
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.SectionLabel
import com.welrovel.app.ui.theme.LocalWelroVelColors

/**
 * Limits are edited in 5-minute steps and clamped to the 5 to 240 range. An app added from the
 * "all apps" card starts at DEFAULT_MINUTES.
 */
internal const val STEP_MINUTES = 5
internal const val MIN_MINUTES = 5
internal const val MAX_MINUTES = 240
internal const val DEFAULT_MINUTES = 30

/** 应用限额：为会占用孩子时间的应用逐个设定每日屏幕时间上限（仅 UI）。
 *  今日已用时长取自 [TimeState.appUsageSeconds]。
 *
 *  两个区域：
 *  ①「已限制」卡片：管控中、可配置的应用（加减号 + 移除）；
 *  ②「所有应用」卡片：其余已安装应用（最常用排前），点「限制」即加入列表。 */
@Composable
fun AppLimitsScreen(
    settings: AppSettings,
    timeState: TimeState,
    onBack: () -> Unit,
    onChange: (Map<String, Int>) -> Unit,
) {
    val context = LocalContext.current
    val colors = LocalWelroVelColors.current

    // Local copy of the limits map so the UI reflects edits instantly;
    // re-synced whenever settings actually change.
    val limits = remember { mutableStateOf(settings.appLimits) }
    // Keyed on settings.appLimits, so the effect reruns only when the upstream map changes. The
    // equality check skips the write when onChange has already produced the same map locally.
    LaunchedEffect(settings.appLimits) {
        if (settings.appLimits != limits.value) limits.value = settings.appLimits
    }
    // 应用列表只在首次组合时加载一次，不随 limits 重算。
    val apps = remember { context.loadLaunchableApps() }
    // Maps package name to seconds used today. A package with no entry is treated as 0 everywhere
    // below.
    val usage = timeState.appUsageSeconds

    // 「已限制」按名称排序；其余应用按今日用量从高到低排，用量相同按名称排。
    val restricted = apps.filter { it.packageName in limits.value }.sortedBy { it.label }
    // For example, packages with 600 s and 600 s of usage are ordered by label, and both come
    // before one with 0 s or no entry.
    val others = apps.filter { it.packageName !in limits.value }
        .sortedWith(compareByDescending<AppEntry> { usage[it.packageName] ?: 0 }
            .thenBy { it.label })

    // Local shorthand so each row callback only supplies the package and the new minutes, where
    // null means remove.
    fun update(pkg: String, minutes: Int?) = updateLimit(onChange, limits, pkg, minutes)

    AppPage(title = I18n.t("应用限额"), onBack = onBack) {
        Spacer(Modifier.height(8.dp))

        // Intro panel in the standard app style.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(colors.primary.copy(alpha = 0.08f))
                .border(1.dp, colors.primary.copy(alpha = 0.16f), RoundedCornerShape(18.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // The count is the size of the whole limits map, so it also includes limited
                // packages that are not among the loaded launchable apps and have no row below.
                Text(
                    I18n.t("已限制 {0} 个应用", limits.value.size),
                    color = colors.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    I18n.t("达到限额后只锁这个应用，孩子仍可以去玩别的。每天 00:00 重置。"),
                    color = colors.muted,
                    fontSize = 10.sp,
                    lineHeight = 15.sp,
                )
            }
        }

        // ── 已限制（仅限额中的应用；没有则给出提示）─────────────────
        SectionLabel(I18n.t("已限制"))
        // Emptiness is judged on the filtered app list, not the map, so limits held only for
        // packages missing from apps still show this hint.
        if (restricted.isEmpty()) {
            Text(
                I18n.t("还没有限制任何应用，从下面挑一个吧。"),
                color = colors.muted, fontSize = 10.5.sp,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        } else {
            AppCard(padding = 6.dp) {
                restricted.forEach { app ->
                    val limit = limits.value[app.packageName] ?: DEFAULT_MINUTES
                    // The limit is captured at composition. With a limit of 30, decrease writes 25
                    // and increase writes 35. At 5, decrease would compute 0 and is clamped back
                    // to 5; at 238, increase would compute 243 and is clamped to 240.
                    RestrictedAppRow(
                        entry = app,
                        limitMinutes = limit,
                        usageSeconds = usage[app.packageName] ?: 0,
                        onDecrease = { update(app.packageName, (limit - STEP_MINUTES).coerceAtLeast(MIN_MINUTES)) },
                        onIncrease = { update(app.packageName, (limit + STEP_MINUTES).coerceAtMost(MAX_MINUTES)) },
                        onRemove = { update(app.packageName, null) },
                    )
                }
            }
        }

        // ── 所有应用（其余全部已安装应用，统一按最常用排，单张卡片）──
        SectionLabel(I18n.t("所有应用"))
        AppCard(padding = 6.dp) {
            others.forEach { app ->
                AllAppRow(entry = app, usageSeconds = usage[app.packageName] ?: 0) {
                    // Adds the app with DEFAULT_MINUTES. On the next recomposition it moves from
                    // this card into the restricted card, because both lists are filtered on
                    // limits.value.
                    update(app.packageName, DEFAULT_MINUTES)
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            I18n.t("提示：应用限额依赖无障碍服务识别当前应用；关闭无障碍后无法拦截。"),
            color = colors.muted,
            fontSize = 9.5.sp,
            lineHeight = 14.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Sets or (with null) removes one app's limit in the local copy and hands the new map to onChange.
 */
internal fun updateLimit(onChange: (Map<String, Int>) -> Unit, limits: MutableState<Map<String, Int>>, pkg: String, minutes: Int?) {
    // Edits a copy so the previous map stays readable for the removal log. The new map is then
    // assigned as a fresh value.
    val m = limits.value.toMutableMap()
    if (minutes == null) {
        m.remove(pkg)
        // Logs the limit being removed, or 0 if the package had no entry.
        Analytics.log("app_limit_remove", mapOf("minutes" to (limits.value[pkg] ?: 0)))
    } else {
        m[pkg] = minutes
        Analytics.log("app_limit_add", mapOf("minutes" to minutes))
    }
    // The local state is updated before onChange, so the screen shows the edit right away without
    // waiting for settings to come back through the LaunchedEffect.
    limits.value = m
    onChange(m)
}

/** 已限制应用行：加减号调上限（到达上下限时对应按钮禁用），× 一键移除。 */
@Composable
internal fun RestrictedAppRow(
    entry: AppEntry,
    limitMinutes: Int,
    usageSeconds: Int,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = LocalWelroVelColors.current
    // Integer division rounds down: 1799 s gives 29 minutes, which is not exceeded under a
    // 30-minute limit, while 1800 s gives 30 and counts as used up.
    val usedMin = usageSeconds / 60
    val exceeded = usedMin >= limitMinutes
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(entry, 32.dp)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            val usageText = if (exceeded) I18n.t("今天已用完") else I18n.t("今天已用 {0} 分钟", usedMin)
            Text(
                usageText,
                color = if (exceeded) colors.danger else colors.muted,
                fontSize = 9.5.sp,
            )
        }
        // Each button is disabled at its bound, which matches the clamping done in the callbacks.
        StepButton(Icons.Rounded.Remove, enabled = limitMinutes > MIN_MINUTES, onClick = onDecrease)
        Text(
            I18n.t("{0} 分", limitMinutes),
            color = colors.onSurface,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(52.dp),
        )
        StepButton(Icons.Rounded.Add, enabled = limitMinutes < MAX_MINUTES, onClick = onIncrease)
        Spacer(Modifier.width(2.dp))
        // Prominent one-tap removal, always enabled.
        Box(
            Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Close, contentDescription = I18n.t("移除限制"),
                modifier = Modifier.size(15.dp), tint = colors.muted)
        }
    }
}

/** 所有应用行：显示名称与今日用量（有用量时），点整行或「限制」即加入限额。 */
@Composable
internal fun AllAppRow(
    entry: AppEntry,
    usageSeconds: Int,
    onClick: () -> Unit,
) {
    val colors = LocalWelroVelColors.current

    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(entry, 30.dp)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The usage line is shown for any nonzero seconds. Because of integer division, 59 s
            // is displayed as 0 minutes.
            if (usageSeconds > 0) {
                Text(I18n.t("今天已用 {0} 分钟", usageSeconds / 60), color = colors.muted, fontSize = 9.5.sp)
            }
        }
        // 整行可点，附加一个「限制」文字按钮。
        TextButton(onClick = onClick) {
            Text(I18n.t("限制"), color = colors.primary, fontSize = 11.sp)
        }
    }
}

/**
 * Square 28 dp stepper button. When disabled, the click modifier ignores taps and the background
 * and tint switch to the muted colors.
 */
@Composable
private fun StepButton(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    val colors = LocalWelroVelColors.current
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (enabled) colors.primary.copy(alpha = 0.12f) else colors.line.copy(alpha = 0.45f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon, contentDescription = null, modifier = Modifier.size(15.dp),
            tint = if (enabled) colors.primary else colors.muted,
        )
    }
}

/** App 图标：固定尺寸的圆角底框，无图标时显示名称首字。 */
@Composable
private fun AppIcon(entry: AppEntry, size: Dp) {
    val colors = LocalWelroVelColors.current
    // The corner radius scales with the size: 32 dp gives 9.6 dp corners and 30 dp gives 9 dp.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.30f))
            .background(colors.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        val icon = entry.icon
        if (icon != null) {
            Image(
                bitmap = icon,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Falls back to the first character of the label. An empty label renders empty text.
            Text(
                entry.label.take(1),
                color = colors.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** 列出所有带启动入口的已安装应用（图标 + 名称），按包名去重并剔除自身。需 PackageManager，写在 UI 层。 */
@SuppressLint("QueryPermissionsNeeded")
private fun Context.loadLaunchableApps(): List<AppEntry> {
    val pm = packageManager
    val launchIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // Queries activities that handle MAIN with the LAUNCHER category, so only apps with a launcher
    // entry are listed. One package can match several activities, which the final distinctBy
    // collapses, keeping the first match for each package.
    return pm.queryIntentActivities(launchIntent, 0)
        .mapNotNull { info ->
            val pkg = info.activityInfo?.packageName ?: return@mapNotNull null
            // Excludes this app's own package, so it can never be given a limit from this screen.
            if (pkg == packageName) return@mapNotNull null
            // If loading the label throws, the package name is used as the label instead.
            val label = runCatching { info.loadLabel(pm).toString() }.getOrDefault(pkg)
            // The icon is rasterised to a 72×72 bitmap. If that fails, icon is null and AppIcon
            // draws the label's first character.
            AppEntry(
                packageName = pkg,
                label = label,
                icon = runCatching { info.loadIcon(pm).toBitmap(72, 72).asImageBitmap() }.getOrNull(),
            )
        }
        .distinctBy { it.packageName }
}
