/*
 * Renders one row per app in restricted with its minute limit and seconds used. Its buttons step
 * the limit by STEP_MINUTES, kept within MIN_MINUTES and MAX_MINUTES, or remove it by passing null
 * to updateLimit.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class RestrictedAppsColumn(
    private val restricted: List<AppEntry>,
    private val usage: Map<String, Int>,
    private val onChange: (Map<String, Int>) -> Unit,
    private val limits: MutableState<Map<String, Int>>,
) {
    @Composable
    fun Content(columnScope: ColumnScope) {
        columnScope.apply {
            restricted.forEach { app ->
            // Limit in minutes, 30 when none is stored yet
            val limit = limits.value[app.packageName] ?: DEFAULT_MINUTES
            val timeUsedSecs = usage[app.packageName] ?: 0
            // Click lambdas read limits.value when tapped, not the captured limit, because
            // remember is keyed only on app and onChange and would keep a stale value. With
            // nothing stored, decrease asks for DEFAULT_MINUTES minus STEP_MINUTES, raised to
            // MIN_MINUTES if lower.
            RestrictedAppRow(
                entry        = app,
                limitMinutes = limit,
                usageSeconds = timeUsedSecs,
                onDecrease   = remember(app, onChange) { { updateLimit(onChange, limits, app.packageName, ((limits.value[app.packageName] ?: DEFAULT_MINUTES) - STEP_MINUTES).coerceAtLeast(MIN_MINUTES)) } },
                onIncrease   = remember(app, onChange) { { updateLimit(onChange, limits, app.packageName, ((limits.value[app.packageName] ?: DEFAULT_MINUTES) + STEP_MINUTES).coerceAtMost(MAX_MINUTES)) } },
                onRemove     = remember(onChange, app) { { updateLimit(onChange, limits, app.packageName, null) } },
            )
        }
        }
    }
}
