/*
 * Calls TimeEngine.tick about once per second until the scope is cancelled.
 */
package com.welrovel.app.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// ============================================================================
// tick 主循环
// ============================================================================

/**
 * 每秒触发一次的 tick 循环，作用域取消后退出。
 */
suspend fun CoroutineScope.tickEverySecond() {
    while (isActive) {
        // Waiting first delays the first tick by one second, and tick runtime adds to each
        // interval.
        delay(1000L)
        TimeEngine.tick()
    }
}
