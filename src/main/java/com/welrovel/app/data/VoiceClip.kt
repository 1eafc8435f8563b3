/*
 * Recorded voice clip metadata; seconds rounds down but never below 1.
 */
package com.welrovel.app.data

data class VoiceClip(
    val slot: VoiceSlot,
    val durationMs: Int,
    val recordedAt: Long,
) {
    val seconds: Int
        get() = (durationMs / 1_000.0f).toInt().coerceAtLeast(1)
}
