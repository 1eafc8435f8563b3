/*
 * Immutable display data for one slot: a title, trigger text, an icon and a list of script
 * strings.
 */
package com.welrovel.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class SlotUi(
    val title: String,
    val trigger: String,
    val icon: ImageVector,
    val scripts: List<String>,
)
