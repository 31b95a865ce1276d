/*
 * Builds one light and one dark Material 3 color scheme from the palette and wraps UI content in
 * whichever one the chosen ThemeMode selects. Both schemes are built once at top level, so
 * NotifyMeTheme only picks between them.
 */
package com.tornerix.notifyme.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.tornerix.notifyme.data.model.ThemeMode

/**
 * Roles not named here keep the Material 3 light defaults.
 */
private val LightColors = lightColorScheme(
    primary = SeaGreen,
    primaryContainer = SoftPrimaryContainer,
    secondary = Mint,
    secondaryContainer = SoftSecondaryContainer,
    tertiary = Coral,
    background = SoftBackground,
    onBackground = Color(0xFF163127),
    surface = SoftSurface,
    onSurface = Color(0xFF163127),
    surfaceVariant = SoftSurfaceVariant,
    outlineVariant = SoftOutline
)

private val DarkColors = darkColorScheme(
    primary = ColorTokens.PrimaryDark,
    primaryContainer = NightPrimaryContainer,
    secondary = Mint,
    secondaryContainer = NightSecondaryContainer,
    tertiary = Coral,
    background = NightBackground,
    onBackground = Color(0xFFF7FCF8),
    surface = NightSurface,
    onSurface = Color(0xFFF7FCF8),
    surfaceVariant = NightSurfaceVariant,
    outlineVariant = NightOutline
)

@Composable
fun NotifyMeTheme(
    themeMode: ThemeMode,
    content: @Composable () -> Unit
) {
    val dark = when (themeMode) {
        // isSystemInDarkTheme reads the current configuration, so SYSTEM follows the device
        // setting as it changes.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    // Content reads the choice through MaterialTheme.colorScheme, while typography and shapes stay
    // at Material defaults.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content
    )
}
