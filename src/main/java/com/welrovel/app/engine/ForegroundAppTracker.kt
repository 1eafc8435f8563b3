/*
 * Holds the current foreground app's package name as one shared, nullable field that starts as
 * null.
 */
package com.welrovel.app.engine

// ============================================================================
// 前景应用跟踪
// ============================================================================

/**
 * 当前前景应用的包名。
 *
 * 读写可能来自不同线程，加 [Volatile] 保证可见性，无原子性要求。
 */
object ForegroundAppTracker {
    @Volatile
    var currentPackage: String? = null
}
