package com.welrovel.app.data

/** 应用设置。 */
data class AppSettings(
    // --- parent PIN（仅存哈希 + 盐，不存明文）---
    val pinHash: String = "",
    val pinSalt: String = "",
    // --- 恢复码（仅存哈希 + 盐）---
    val recoveryHash: String = "",
    val recoverySalt: String = "",
    // --- 生物识别（仅开关）---
    val biometricEnabled: Boolean = true,
    val onboardingDone: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.KIDS,
    val language: AppLanguage = AppLanguage.SYSTEM,
    /** 隐藏模式开关。 */
    val hiddenMode: Boolean = false,
    // --- 额度 ---
    val limitMode: LimitMode = LimitMode.TOTAL,
    val weekdayLimitMinutes: Int = 120,
    val weekendLimitMinutes: Int = 180,
    val sessionsPerDay: Int = 2,
    val minutesPerSession: Int = 20,
    val weekendSessionsPerDay: Int = 2,
    val weekendMinutesPerSession: Int = 20,
    val breakMinutes: Int = 10,
    // --- 开始游戏时间 ---
    val playStartEnabled: Boolean = false,
    val playStartMinutes: Int = 480,
    val weekendPlayStartMinutes: Int = 480,
    // --- 睡觉时间 ---
    val bedtimeEnabled: Boolean = true,
    val bedtimeStartMinutes: Int = 1290, // 21:30
    val bedtimeEndMinutes: Int = 420,    // 07:00
    // --- 播报：静音时是否仍播报 ---
    val voicePlayWhenSilent: Boolean = false,
    // --- 加固开关 ---
    val hardeningEnabled: Boolean = false,
    // --- 单应用限时：应用 -> 分钟额度 ---
    val appLimits: Map<String, Int> = emptyMap(),
    // --- 多 parent PIN ---
    val parentPins: List<ParentPinEntry> = emptyList()
) {
    /**
     * Only the primary pinHash decides this. Entries in parentPins do not make it true, and
     * pinSalt is not checked.
     */
    val hasPin: Boolean get() = pinHash.isNotEmpty()
}

/**
 * Copies only the limit, session, play-start and bedtime fields, limitMode included.
 * PINs, theme, language, voice, hardening and appLimits are left out. A new scheduling field added
 * to AppSettings must also be mapped here, or it will not reach RuleConfig.
 */
fun AppSettings.toRuleConfig() = RuleConfig(
    limitMode = limitMode,
    weekdayLimitMinutes = weekdayLimitMinutes,
    weekendLimitMinutes = weekendLimitMinutes,
    sessionsPerDay = sessionsPerDay,
    minutesPerSession = minutesPerSession,
    weekendSessionsPerDay = weekendSessionsPerDay,
    weekendMinutesPerSession = weekendMinutesPerSession,
    breakMinutes = breakMinutes,
    playStartEnabled = playStartEnabled,
    playStartMinutes = playStartMinutes,
    weekendPlayStartMinutes = weekendPlayStartMinutes,
    bedtimeEnabled = bedtimeEnabled,
    bedtimeStartMinutes = bedtimeStartMinutes,
    bedtimeEndMinutes = bedtimeEndMinutes
)
