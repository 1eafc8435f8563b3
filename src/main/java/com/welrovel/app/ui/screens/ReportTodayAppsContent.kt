/*
 * Renders one app usage row for each entry and passes every row the same top value as its bar
 * scale.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ReportTodayAppsContent(apps: List<Map.Entry<String, Int>>, context: Context) {
    // Bars are scaled against the first (largest) entry
    val topSeconds = apps.firstOrNull()?.value?.coerceAtLeast(1) ?: 1
    // The scale is at least 1, even when the list is empty or the first entry has 0 seconds.
    apps.forEach { (pkg, secs) -> ReportAppRow(context, pkg, secs, topSeconds) }
}
