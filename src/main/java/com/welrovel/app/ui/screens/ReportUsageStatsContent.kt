/*
 * Shows a chart of the given days, followed by a row with three figures: the daily average, the
 * count of days over the limit, and the total minutes.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrovel.app.engine.DailyUsage
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n

@Composable
internal fun ColumnScope.ReportUsageStatsContent(
    days: List<DailyUsage>,
    maxSeconds: Int,
    timeState: TimeState,
    averageMinutes: Int,
    overDays: Int,
) {
    // The chart gets the caller's maxSeconds together with the daily limit from timeState.
    SevenDayChart(days, maxSeconds, timeState.dailyLimitSeconds)
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The average and the over-limit count arrive precomputed from the caller, while the total
        // is summed here from days.
        StatText(I18n.t("日均"), formatMinutesText(averageMinutes))
        StatText(I18n.t("有记录的超标天数"), I18n.t("{0} 天", overDays))
        // Seconds are summed across days first and only then floored to minutes. For example,
        // three days of 100 seconds give 300 / 60 = 5 minutes.
        StatText(
            I18n.t("合计"),
            formatMinutesText(days.sumOf { d -> d.totalSeconds } / 60),
        )
    }
}
