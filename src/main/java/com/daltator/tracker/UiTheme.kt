/*
 * Supplies a Material 3 theme for Compose UI by wrapping content in MaterialTheme with a color
 * scheme defined here. Callers place their composables inside VerticalTrackerTheme, and
 * descendants read these colors through MaterialTheme.colorScheme.
 */
package com.daltator.tracker

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here, such as error and outline, keep the defaults that darkColorScheme
 * provides.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF6F2BFF),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFF2B2B2B),
    onSecondary = Color(0xFFFFFFFF),
    tertiary = Color(0xFFB28CFF),
    onTertiary = Color(0xFFFFFFFF),
    background = Color(0xFF080808),
    onBackground = Color(0xFFF5F5F5),
    surface = Color(0xFF121212),
    onSurface = Color(0xFFF5F5F5),
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF6F2BFF),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFF2B2B2B),
    onSecondary = Color(0xFFFFFFFF),
    tertiary = Color(0xFFB28CFF),
    onTertiary = Color(0xFFFFFFFF),
    background = Color(0xFF080808),
    onBackground = Color(0xFFF5F5F5),
    surface = Color(0xFF121212),
    onSurface = Color(0xFFF5F5F5),
)

@Composable
fun VerticalTrackerTheme(content: @Composable () -> Unit) {
    // The scheme passed here does not depend on the system dark-mode setting, so every call
    // applies the same colors.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
