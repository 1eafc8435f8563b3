/*
 * Compares the current AppSettings with an incoming RuleConfig and optional per-app limits, and
 * builds one localized line for each changed setting, in a fixed order. describe checks each field
 * pair in turn, then, when app limits are given, walks the sorted union of package names. Shared
 * helpers format the values: durations as hours and minutes, minutes-of-day as HH:mm, and disabled
 * or unset values as an off or unlimited text.
 */
package com.welrovel.app.remote

import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.i18n.I18n
import java.util.Locale

/** Turns two rule sets into short, human-readable change lines. */
object RuleDiff {

    /**
     * Returns an empty list when nothing differs; labelForPackage turns each package name into the
     * label shown in app limit lines.
     */
    fun describe(
        current: AppSettings,
        incoming: RuleConfig,
        incomingAppLimits: Map<String, Int>?,
        labelForPackage: (String) -> String
    ): List<String> {
        val out = mutableListOf<String>()
        if (current.limitMode != incoming.limitMode)
            out.add(I18n.t("时长模式：{0} → {1}", modeText(current.limitMode), modeText(incoming.limitMode)))
        if (current.weekdayLimitMinutes != incoming.weekdayLimitMinutes)
            // Only the old value goes through the template; the new duration text is appended
            // after it.
            out.add(I18n.t("工作日时长：{0} → ", minutes(current.weekdayLimitMinutes)) + minutes(incoming.weekdayLimitMinutes))
        if (current.weekendLimitMinutes != incoming.weekendLimitMinutes)
            out.add(I18n.t("周末时长：{0} → ", minutes(current.weekendLimitMinutes)) + minutes(incoming.weekendLimitMinutes))
        if (current.sessionsPerDay != incoming.sessionsPerDay)
            out.add(I18n.t("每天次数：{0} 次 → {1} 次", current.sessionsPerDay, incoming.sessionsPerDay))
        if (current.minutesPerSession != incoming.minutesPerSession)
            out.add(I18n.t("每次时长：{0} → ", minutes(current.minutesPerSession)) + minutes(incoming.minutesPerSession))
        if (current.weekendSessionsPerDay != incoming.weekendSessionsPerDay)
            out.add(I18n.t("周末每天次数：{0} 次 → ", current.weekendSessionsPerDay) + I18n.t("{0} 次", incoming.weekendSessionsPerDay))
        if (current.weekendMinutesPerSession != incoming.weekendMinutesPerSession)
            out.add(I18n.t("周末每次时长：{0} → ", minutes(current.weekendMinutesPerSession)) + minutes(incoming.weekendMinutesPerSession))
        if (current.breakMinutes != incoming.breakMinutes)
            out.add(I18n.t("休息时间：{0} → ", minutes(current.breakMinutes)) + minutes(incoming.breakMinutes))
        // Either a flag change or a time change produces the line, and a disabled side shows the
        // off text instead of a time.
        if (current.playStartEnabled != incoming.playStartEnabled || current.playStartMinutes != incoming.playStartMinutes) {
            val from = if (current.playStartEnabled) time(current.playStartMinutes) else I18n.t("关闭")
            val to = if (incoming.playStartEnabled) time(incoming.playStartMinutes) else I18n.t("关闭")
            out.add(I18n.t("工作日开始时间：{0} → {1}", from, to))
        }
        // The weekend start is reported only when the incoming rules enable start times, so a
        // changed weekend minute with start disabled adds no line.
        if (incoming.playStartEnabled && current.weekendPlayStartMinutes != incoming.weekendPlayStartMinutes)
            out.add(I18n.t("周末开始时间：{0} → {1}", time(current.weekendPlayStartMinutes), time(incoming.weekendPlayStartMinutes)))
        if (current.bedtimeEnabled != incoming.bedtimeEnabled ||
            current.bedtimeStartMinutes != incoming.bedtimeStartMinutes ||
            current.bedtimeEndMinutes != incoming.bedtimeEndMinutes
        ) out.add(I18n.t("睡觉时间：{0} → {1}", bedtime(current), bedtime(incoming)))

        // A null map skips the app limit comparison entirely, while an empty map compares every
        // current limit against null.
        if (incomingAppLimits != null) {
            // Sorting the union keeps the output order stable; for example, current {a=30} and
            // incoming {} gives a line for a from 30 minutes to unlimited.
            for (pkg in (current.appLimits.keys + incomingAppLimits.keys).sorted()) {
                val from = current.appLimits[pkg]
                val to = incomingAppLimits[pkg]
                if (from != to) out.add(I18n.t("{0} 限额：{1} → {2}", labelForPackage(pkg), appLimit(from), appLimit(to)))
            }
        }
        return out
    }

    private fun modeText(m: LimitMode) = when (m) {
        LimitMode.TOTAL -> I18n.t("总时长")
        LimitMode.SESSIONS -> I18n.t("按次")
    }

    /**
     * Worked values: 45 gives 45 minutes, 120 gives 2 hours, 90 gives h=1 and m=30, and zero or
     * negative input gives the zero text.
     */
    fun minutes(v: Int): String {
        if (v <= 0) return I18n.t("0 分钟")
        val h = v / 60
        val m = v % 60
        return when {
            h == 0 -> I18n.t("{0} 分钟", m)
            m == 0 -> I18n.t("{0} 小时", h)
            else -> I18n.t("{0} 小时 {1} 分钟", h, m)
        }
    }

    /**
     * A missing or non-positive limit means no limit.
     */
    private fun appLimit(v: Int?) = if (v == null || v <= 0) I18n.t("不限") else minutes(v)

    private fun bedtime(s: AppSettings) =
        bedtime(s.bedtimeEnabled, s.bedtimeStartMinutes, s.bedtimeEndMinutes)

    private fun bedtime(s: RuleConfig) =
        bedtime(s.bedtimeEnabled, s.bedtimeStartMinutes, s.bedtimeEndMinutes)

    private fun bedtime(enabled: Boolean, startMinutes: Int, endMinutes: Int) =
        if (!enabled) I18n.t("关闭") else "${time(startMinutes)}–${time(endMinutes)}"

    private fun time(minutes: Int): String {
        // Clamping keeps out-of-range input inside one day, so 1500 shows as 23:59 and 75 as
        // 01:15; Locale.US keeps the digits ASCII.
        val m = minutes.coerceIn(0, 1439)
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60)
    }
}
