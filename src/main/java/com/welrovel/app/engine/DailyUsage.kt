package com.welrovel.app.engine

// ============================================================================
// 容器
// ============================================================================

/**
 * 某一天的使用记录：日期、总秒数、按应用统计的使用量。
 *
 * [dailyLimitSeconds] 可为空，默认 null。
 */
data class DailyUsage(
    val date: String,
    val totalSeconds: Int,
    val appUsage: Map<String, Int>,
    val dailyLimitSeconds: Int? = null,
)
