/*
 * Holds one app's package name, display label and optional icon bitmap.
 */
package com.welrovel.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

data class AppEntry(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
)
