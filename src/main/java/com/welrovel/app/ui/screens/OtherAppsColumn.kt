/*
 * Renders one AllAppRow per entry in others, showing seconds used, or 0 when usage has no entry.
 * Tapping a row calls updateLimit to give that app DEFAULT_MINUTES, through the shared limits
 * state and onChange.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class OtherAppsColumn(
    private val others: List<AppEntry>,
    private val usage: Map<String, Int>,
    private val onChange: (Map<String, Int>) -> Unit,
    private val limits: MutableState<Map<String, Int>>,
) {
    @Composable
    fun Content(columnScope: ColumnScope) {
        columnScope.apply {
            // Click lambdas are remembered per app and onChange, so recomposition reuses them.
            others.forEach { app ->
            AllAppRow(
                entry        = app,
                usageSeconds = usage[app.packageName] ?: 0,
                onClick      = remember(onChange, app) { { updateLimit(onChange, limits, app.packageName, DEFAULT_MINUTES) } },
            )
        }
        }
    }
}
