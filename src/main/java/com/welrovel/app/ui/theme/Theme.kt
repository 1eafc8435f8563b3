/*
 * Picks one of three fixed palettes from a ThemeMode, publishes it through LocalWelroVelColors and
 * maps part of it into a Material 3 light color scheme with a shared typography. Content inside
 * WelroVelTheme sees the palette two ways: MaterialTheme.colorScheme for Material components, and
 * LocalWelroVelColors.current for fields Material has no slot for, such as gradients, glow and
 * shadow. The brush helpers read the local, so they follow the chosen mode only when called inside
 * WelroVelTheme.
 */
package com.welrovel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.welrovel.app.data.ThemeMode

/**
 * Palette for SIMPLE; all three palettes fill the same WelroVelColors fields, so code reading the
 * local works the same in every mode.
 */
internal val SimpleColors = WelroVelColors(
    primary = Color(0xFF007AFF),
    onPrimary = Color.White,
    background = Color(0xFFF2F2F7),
    surface = Color.White,
    onSurface = Color(0xFF1D1D1F),
    muted = Color(0xFF8E8E93),
    line = Color(0xFFE5E5EA),
    success = Color(0xFF34C759),
    warning = Color(0xFFFF9500),
    danger = Color(0xFFFF3B30),
    heroGradient = listOf(Color(0xFFEAF3FF), Color(0xFFF3E9FF), Color(0xFFFFF0E9)),
    softGradient = listOf(Color(0xFFEAF3FF), Color(0xFFF3E9FF)),
    lockGradient = listOf(Color(0xFFD3E6FF), Color(0xFFEAD5FF), Color(0xFFFFDCCC)),
    glow = Color(0xFF007AFF),
    shadow = Color(0x22007AFF)
)

/**
 * Palette for CANDY; its lockGradient has four stops where the other palettes have three, which
 * lockBrush spreads over the same area.
 */
internal val CandyColors = WelroVelColors(
    primary = Color(0xFFFF5C8A),
    onPrimary = Color.White,
    background = Color(0xFFFFF9F5),
    surface = Color.White,
    onSurface = Color(0xFF33202C),
    muted = Color(0xFF8B7A85),
    line = Color(0xFFF1E5DF),
    success = Color(0xFF2FBF9B),
    warning = Color(0xFFFFB020),
    danger = Color(0xFFFF4D6D),
    heroGradient = listOf(Color(0xFFFFE7A8), Color(0xFFFFB3C7), Color(0xFFCDB4FF)),
    softGradient = listOf(Color(0xFFDDF7EE), Color(0xFFD8F3FF), Color(0xFFE5E0FF)),
    lockGradient = listOf(Color(0xFFFFE1EC), Color(0xFFFFF0C2), Color(0xFFDDF7EE), Color(0xFFE5E0FF)),
    glow = Color.White,
    shadow = Color(0x66FFFFFF)
)

/**
 * Also the fallback for LocalWelroVelColors. Shadow alpha 0x56 is 86/255, about 34%.
 */
internal val KidsColors = WelroVelColors(
    primary = Color(0xFFFF6489),
    onPrimary = Color.White,
    background = Color(0xFFFFF7FA),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF71354E),
    muted = Color(0xFF9B7B8C),
    line = Color(0xFFF5DDE7),
    success = Color(0xFF65B98A),
    warning = Color(0xFFF2B64B),
    danger = Color(0xFFF05A78),
    heroGradient = listOf(Color(0xFFFFE3EE), Color(0xFFFFF0D9), Color(0xFFE9DFFF)),
    softGradient = listOf(Color(0xFFE4F6EC), Color(0xFFE9F0FF), Color(0xFFFBE5F0)),
    lockGradient = listOf(Color(0xFFDED6FF), Color(0xFFFFE3F0), Color(0xFFFFF0D6)),
    glow = Color(0xFFFF6489),
    shadow = Color(0x56FF6489)
)

// Falls back to the kids palette when no theme provides colors.
val LocalWelroVelColors = staticCompositionLocalOf { KidsColors }

/**
 * Only these eight roles are set; every other Material text role keeps its Material default.
 */
private val WelroVelTypography = Typography(
    headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.6).sp, lineHeight = 36.sp),
    headlineMedium = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.4).sp, lineHeight = 30.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 13.sp, lineHeight = 19.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium)
)

@Composable
fun WelroVelTheme(
    themeMode: ThemeMode,
    content: @Composable () -> Unit
) {
    // The when expression has no else, so a new ThemeMode value will not compile until it is given
    // a palette here.
    val colors = when (themeMode) {
        ThemeMode.SIMPLE -> SimpleColors
        ThemeMode.CANDY -> CandyColors
        ThemeMode.KIDS -> KidsColors
    }
    // Roles not named here, such as secondary and tertiary, keep the lightColorScheme defaults;
    // onBackground reuses onSurface and surfaceVariant reuses background, and success and warning
    // reach composables only through the local.
    val scheme = lightColorScheme(
        primary = colors.primary,
        onPrimary = colors.onPrimary,
        background = colors.background,
        onBackground = colors.onSurface,
        surface = colors.surface,
        onSurface = colors.onSurface,
        surfaceVariant = colors.background,
        onSurfaceVariant = colors.muted,
        error = colors.danger,
        outline = colors.line
    )
    // Both the local and the scheme come from the same colors value; because the local is static,
    // a mode change recomposes the whole content tree instead of only the readers.
    CompositionLocalProvider(LocalWelroVelColors provides colors) {
        MaterialTheme(
            colorScheme = scheme,
            typography = WelroVelTypography,
            content = content
        )
    }
}

/**
 * Outside WelroVelTheme this falls back to the kids gradient; with default offsets the gradient
 * runs from the top-left to the bottom-right of the area drawn.
 */
@Composable
fun heroBrush(): Brush = Brush.linearGradient(LocalWelroVelColors.current.heroGradient)

@Composable
fun softBrush(): Brush = Brush.linearGradient(LocalWelroVelColors.current.softGradient)

/**
 * Reads lockGradient, whose stop count varies by palette, spacing the stops evenly.
 */
@Composable
fun lockBrush(): Brush = Brush.linearGradient(LocalWelroVelColors.current.lockGradient)
