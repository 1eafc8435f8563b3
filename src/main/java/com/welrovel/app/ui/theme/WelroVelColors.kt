/*
 * Holds one theme's colour palette as an immutable value: single colours for roles such as text,
 * status and lines, plus three gradient colour lists.
 */
package com.welrovel.app.ui.theme

import androidx.compose.ui.graphics.Color

data class WelroVelColors(
    val primary: Color,
    val onPrimary: Color,
    val background: Color,
    val surface: Color,
    val onSurface: Color,
    val muted: Color,
    val line: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val heroGradient: List<Color>,
    val softGradient: List<Color>,
    val lockGradient: List<Color>,
    val glow: Color,
    val shadow: Color
)
