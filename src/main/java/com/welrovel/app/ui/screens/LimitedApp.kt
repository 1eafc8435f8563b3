/*
 * An app with its time limit and remaining seconds.
 */
package com.welrovel.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

data class LimitedApp(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
    val limitSeconds: Int,
    val remainingSeconds: Int
) {
    /**
     * True at zero and for negative overdrawn values.
     */
    val exhausted get() = remainingSeconds <= 0
}
