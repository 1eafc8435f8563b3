package com.welrovel.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Visible only in this file; icon is nullable, so renderers must handle a missing image.
 */
private data class UsedApp(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
    val seconds: Int,
    val color: Color
)
