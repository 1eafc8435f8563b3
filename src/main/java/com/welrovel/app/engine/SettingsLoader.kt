/*
 * Passes each settings value from the repository to SettingsCollector, suspending until collection
 * ends.
 */
package com.welrovel.app.engine

import com.welrovel.app.data.SettingsRepository

/**
 * 加载并观察设置变化。
 */
suspend fun loadSettings() {
    SettingsRepository(TimeEngine.context).settings.collect(SettingsCollector)
}
