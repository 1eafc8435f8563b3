/*
 * Enumerates nine lock reasons as plain constants without fields; ordinals follow declaration
 * order, so LIMIT is 0.
 */
package com.welrovel.app.engine

// ============================================================================
// 锁定原因
// ============================================================================

/**
 * 封锁原因。
 */
enum class LockReason {
    LIMIT,

    BEDTIME,

    BEFORE_START,

    TAMPER,

    BREAK,

    SESSIONS_DONE,

    APP_LIMIT,

    TIMER_ENDED,

    FORCED,
}
