package com.welrovel.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Internal to the module; icon is nullable, so renderers must handle a missing image.
 */
internal data class UsedApp(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
    val seconds: Int,
    val color: Color
)
