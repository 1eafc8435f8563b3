/*
 * Lists today's reward statistics: the lock count, rewards used against the limit, and a
 * description of the latest reward taken today.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.runtime.Composable

import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@Composable
internal fun ColumnScope.ReportRewardContent(timeState: TimeState) {
    StatRow(Icons.Rounded.Lock, I18n.t("锁定次数"), I18n.t("{0} 次", timeState.lockCountToday))
    StatRow(Icons.Rounded.Timer, I18n.t("加时次数"), I18n.t("{0}/{1} 次", timeState.rewardsUsed, timeState.rewardsLimit))
    // Only records whose timestamp falls on the current date in the device's time zone are
    // counted, and the newest of them wins. Kinds other than "add" and "unlock" all show the
    // exemption text. With no record today, the fallback label is shown.
    StatRow(
        Icons.Rounded.Timer,
        I18n.t("最近一次加时"),
        timeState.rewardRecords
            .filter { Instant.ofEpochMilli(it.timestamp).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now() }
            .maxByOrNull { it.timestamp }
            ?.let { record ->
                when (record.kind) {
                    "add" -> I18n.t("+{0} 分钟", record.minutes)
                    "unlock" -> I18n.t("仅解锁本次")
                    else -> I18n.t("今日豁免")
                }
            } ?: I18n.t("还没有"),
    )
}
