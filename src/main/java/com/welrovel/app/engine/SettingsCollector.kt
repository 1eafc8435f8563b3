package com.welrovel.app.engine

import com.welrovel.app.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector

/**
 * 设置流收集器：接收新设置并更新 [TimeEngine] 状态。
 * 整个方法体放在 synchronized(TimeEngine) 里，保证 settings 赋值和 recompute 原子。
 */
object SettingsCollector : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        synchronized(TimeEngine) {
            TimeEngine.settings = value
            // The flag is set after the assignment and inside the lock, so lock holders see both
            // together.
            TimeEngine.settingsLoaded = true
            TimeEngine.recompute()
        }
    }
}
