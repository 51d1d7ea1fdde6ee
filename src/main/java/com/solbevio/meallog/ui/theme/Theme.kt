/*
 * Builds the app's Material 3 theme from the palette constants, with one light and one dark color
 * scheme and a shared type scale. Both schemes keep Ember as primary and IosBlue as secondary.
 * MealLogTheme picks a scheme and wraps its content in MaterialTheme.
 */
package com.solbevio.meallog.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here, such as tertiary, keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Ember,
    onPrimary = Color.White,
    primaryContainer = EmberSoft,
    onPrimaryContainer = EmberDeep,
    secondary = IosBlue,
    onSecondary = Color.White,
    background = SysBackground,
    onBackground = LabelPrimary,
    surface = CardSurface,
    onSurface = LabelPrimary,
    surfaceVariant = FillGray,
    onSurfaceVariant = LabelSecondary,
    error = IosRed,
    outline = Separator,
    outlineVariant = LabelTertiary,
)

/**
 * Two roles use inline colors rather than palette constants: the container behind Ember and the
 * error red.
 */
private val DarkColors = darkColorScheme(
    primary = Ember,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF4A2211),
    onPrimaryContainer = EmberSoft,
    secondary = IosBlue,
    onSecondary = Color.White,
    background = SysBackgroundDark,
    onBackground = LabelPrimaryDark,
    surface = CardSurfaceDark,
    onSurface = LabelPrimaryDark,
    surfaceVariant = FillGrayDark,
    onSurfaceVariant = LabelSecondaryDark,
    error = Color(0xFFFF453A),
    outline = SeparatorDark,
    outlineVariant = LabelTertiaryDark,
)

@Composable
fun MealLogTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme follows the system setting by default, but a caller can force either scheme.
    // Typography stays the same in both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = MealLogTypography,
        content = content
    )
}
