package com.welrovel.app.hidden

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Hides or restores the launcher entry. The manifest puts the LAUNCHER filter on the activity-alias
 * .LauncherAlias, so disabling that component removes the icon while MainActivity stays reachable
 * from the notification and the accessibility settings.
 */
object HiddenModeManager {
    private const val LAUNCHER_ALIAS = "com.welrovel.app.LauncherAlias"

    /** True when the launcher entry now has the wanted state. */
    fun setHidden(context: Context, hidden: Boolean): Boolean = runCatching {
        val pm = context.packageManager
        val alias = ComponentName(context.packageName, LAUNCHER_ALIAS)
        val state = if (hidden) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        pm.setComponentEnabledSetting(alias, state, PackageManager.DONT_KILL_APP)
        pm.getComponentEnabledSetting(alias) == state
    }.getOrDefault(false)
}
