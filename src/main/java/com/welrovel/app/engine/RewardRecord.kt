/*
 * Stores one reward event as a timestamp, a kind string and a minute count.
 */
package com.welrovel.app.engine

// ============================================================================
// 单条奖励记录
// ============================================================================

/**
 * 单条奖励记录，按 [kind] 区分类型。
 */
data class RewardRecord(
    val timestamp: Long,
    val kind: String,
    val minutes: Int,
) {
    /**
     * Known kind values; the String field itself accepts any text.
     */
    companion object {
        const val KIND_UNLOCK = "unlock"
        const val KIND_ADD = "add"
        const val KIND_EXEMPT = "exempt"
    }
}
