/*
 * Holds a child's screen-time rules; the defaults match the fallbacks used when settings are read.
 */
package com.welrovel.app.data

/**
 * Every start, end and playStart value counts minutes after midnight, so 21 * 60 + 30 is 21:30.
 */
data class RuleConfig(
    val limitMode: LimitMode = LimitMode.TOTAL,
    val weekdayLimitMinutes: Int = 120,
    val weekendLimitMinutes: Int = 180,
    val sessionsPerDay: Int = 2,
    val minutesPerSession: Int = 20,
    val weekendSessionsPerDay: Int = 2,
    val weekendMinutesPerSession: Int = 20,
    val breakMinutes: Int = 10,
    val playStartEnabled: Boolean = false,
    val playStartMinutes: Int = 8 * 60,
    val weekendPlayStartMinutes: Int = 8 * 60,
    val bedtimeEnabled: Boolean = true,
    val bedtimeStartMinutes: Int = 21 * 60 + 30,
    val bedtimeEndMinutes: Int = 7 * 60,
)
