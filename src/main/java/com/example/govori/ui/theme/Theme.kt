/*
 * Builds the app's Material 3 theme. It picks a colour scheme from the dark flag and the
 * dynamic-colour flag, then wraps the content in MaterialTheme with that scheme and the shared
 * Typography.
 */
package com.example.govori.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * This is the dark fallback: purple accents over a pure black background, with surface containers
 * getting brighter from 0F0F0F (lowest) to 3D3D3D (highest).
 */
private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80,
    background = Color(0xFF000000),
    surface = Color(0xFF1C1C1C),
    onSurface = Color(0xFFE0E0E0),

    surfaceContainer = Color(0xFF2A2A2A),
    surfaceContainerHigh = Color(0xFF333333),
    surfaceContainerHighest = Color(0xFF3D3D3D),
    surfaceContainerLow = Color(0xFF212121),
    surfaceContainerLowest = Color(0xFF0F0F0F),
)

/**
 * This is the light counterpart: a near-white background, with surface containers getting darker
 * from FFFFFF (lowest) to E6E6E6 (highest).
 */
private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40,
    background = Color(0xFFF5F5F5),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1C1B1F),

    surfaceContainer = Color(0xFFF3F3F3),
    surfaceContainerHigh = Color(0xFFECECEC),
    surfaceContainerHighest = Color(0xFFE6E6E6),
    surfaceContainerLow = Color(0xFFF7F7F7),
    surfaceContainerLowest = Color(0xFFFFFFFF),
)

/**
 * Callers must opt in to dynamic colour, because dynamicColor defaults to false. The darkTheme
 * default is read from the system at composition time.
 */
@Composable
fun GovoriTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Dynamic schemes need API 31 (S) or newer, so on older devices the flag is ignored and the
    // fixed schemes apply.
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (darkTheme) DarkColorScheme else LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
