/*
 * Fills a column with four summary rows for the current protection setup: the daily allowance, the
 * bedtime window, the app limits and the ad hoc timer. Each row takes an icon, a translated label
 * and a value string built from AppSettings or TimeState. Nothing is stored or changed here.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.runtime.Composable

import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.LimitMode
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n

@Composable
internal fun ColumnScope.ProtectionSummaryContent(settings: AppSettings, timeState: TimeState) {
    SummaryRow(
        Icons.Rounded.Schedule,
        I18n.t("每日额度"),
        if (settings.limitMode == LimitMode.SESSIONS) {
            // The weekend suffix stays empty only when both the weekend session count and the
            // weekend session length equal the weekday ones. For example, 3×20 on weekdays and
            // 4×30 on weekends appends the 4×30 pair.
            val weekendSuffix = if (settings.weekendSessionsPerDay == settings.sessionsPerDay &&
                settings.weekendMinutesPerSession == settings.minutesPerSession
            ) {
                ""
            } else {
                I18n.t(" · 周末 {0}×{1} 分钟", settings.weekendSessionsPerDay, settings.weekendMinutesPerSession)
            }
            I18n.t("按次 {0} × {1} 分钟{2}", settings.sessionsPerDay, settings.minutesPerSession, weekendSuffix)
        } else {
            // Integer division shows limits in whole hours, so 90 minutes reads as 1h and any
            // limit under 60 minutes reads as 0h.
            I18n.t(
                "工作日 {0}h · 周末 {1}h",
                settings.weekdayLimitMinutes / 60,
                settings.weekendLimitMinutes / 60,
            )
        },
    )
    SummaryRow(
        Icons.Rounded.Bedtime,
        I18n.t("睡觉时段"),
        if (settings.bedtimeEnabled) {
            "${formatClock(settings.bedtimeStartMinutes)} – ${formatClock(settings.bedtimeEndMinutes)}"
        } else {
            I18n.t("已关闭")
        },
    )
    // Shows the count of configured app limits, or the not-set label when there are none.
    SummaryRow(Icons.Rounded.GridView, I18n.t("应用限额"), if (settings.appLimits.isEmpty()) I18n.t("未设置") else I18n.t("{0} 个应用", settings.appLimits.size))
    // Remaining ad hoc seconds are floored to minutes, so 59 seconds left reads as 0.
    SummaryRow(
        Icons.Rounded.Timer,
        I18n.t("临时计时"),
        if (timeState.adhocActive) I18n.t("剩余 {0} 分钟", timeState.adhocRemainingSeconds / 60) else I18n.t("未开启"),
    )
}
