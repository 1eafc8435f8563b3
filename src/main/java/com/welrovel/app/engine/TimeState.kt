package com.welrovel.app.engine

import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.ThemeMode

/** Immutable snapshot of the time-limit state. */
data class TimeState(
    // Core
    val usedSeconds: Int = 0,
    val limitSeconds: Int = 7200,
    val remainingSeconds: Int = 7200,
    val totalUsedSeconds: Int = 0,
    val dailyLimitSeconds: Int = 7200,
    val locked: Boolean = false,
    val reason: LockReason? = null,
    // Limit mode
    val limitMode: LimitMode = LimitMode.TOTAL,
    val sessionsPerDay: Int = 2,
    val sessionsUsed: Int = 0,
    val minutesPerSession: Int = 20,
    val breakMinutes: Int = 10,
    val breakRemainingSeconds: Int = 0,
    val breakUntilEpochSeconds: Long = 0L,
    val graceRemainingSeconds: Int = 0,
    val graceActive: Boolean = false,
    val exemptToday: Boolean = false,
    // Bedtime
    val playStartMinutes: Int = 0,
    val bedtimeEndMinutes: Int = 420,
    val themeMode: ThemeMode = ThemeMode.KIDS,
    val tamper: Boolean = false,
    val appForeground: Boolean = false,
    // Per-app granular limiting
    val appUsageSeconds: Map<String, Int> = emptyMap(),
    val appLimits: Map<String, Int> = emptyMap(),
    val limitedAppPackage: String? = null,
    val limitedAppLabel: String? = null,
    val limitedAppRemainingSeconds: Int = 0,
    // Ad-hoc
    val adhocActive: Boolean = false,
    val adhocMinutes: Int = 0,
    val adhocRemainingSeconds: Int = 0,
    // Rewards
    val rewardsUsed: Int = 0,
    val rewardsLimit: Int = 3,
    val rewardRecords: List<RewardRecord> = emptyList(),
    // Stats
    val lockCountToday: Int = 0,
    val history: List<DailyUsage> = emptyList(),
    val familyMode: String = "equal",
    val familyUsedSeconds: Int = 0,
    val familyLimitSeconds: Int = 0,
    val familySessionsUsed: Int = 0,
    val familySessionsTotal: Int = 0,
)
