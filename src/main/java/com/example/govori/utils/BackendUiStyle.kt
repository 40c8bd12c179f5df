/*
 * Turns style data from the backend into Compose colors and borders. An explicit color string
 * wins, and only when it is missing or unparseable is the class string searched in the light or
 * dark Bootstrap-named palette chosen by isDarkTheme. Border colors come only from a color string,
 * with the caller's fallback otherwise, and a stroke exists only for a positive width. The
 * background and text resolvers return null rather than throwing when nothing matches.
 */
package com.example.govori.utils

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Background palettes keyed by exact, case-sensitive class names; the light and dark maps carry
 * the same keys, so switching theme changes the shade but never drops a class.
 */
private val BOOTSTRAP_BACKGROUND_COLORS_LIGHT = mapOf(
    "bg-primary" to Color(0xFF0D6EFD),
    "bg-primary-subtle" to Color(0xFFCFE2FF),
    "bg-secondary" to Color(0xFF6C757D),
    "bg-secondary-subtle" to Color(0xFFE2E3E5),
    "bg-success" to Color(0xFF198754),
    "bg-success-subtle" to Color(0xFFD1E7DD),
    "bg-danger" to Color(0xFFDC3545),
    "bg-danger-subtle" to Color(0xFFF8D7DA),
    "bg-warning" to Color(0xFFFFC107),
    "bg-warning-subtle" to Color(0xFFFFF3CD),
    "bg-info" to Color(0xFF0DCAF0),
    "bg-info-subtle" to Color(0xFFCFF4FC),
    "bg-light" to Color(0xFFF8F9FA),
    "bg-light-subtle" to Color(0xFFFCFCFD),
    "bg-dark" to Color(0xFF212529),
    "bg-dark-subtle" to Color(0xFFCED4DA),
    "bg-body-secondary" to Color(0xFFE9ECEF),
    "bg-body-tertiary" to Color(0xFFF8F9FA),
    "bg-body" to Color(0xFFFFFFFF),
    "bg-black" to Color(0xFF000000),
    "bg-white" to Color(0xFFFFFFFF),
    "bg-transparent" to Color.Transparent
)

private val BOOTSTRAP_BACKGROUND_COLORS_DARK = mapOf(
    "bg-primary" to Color(0xFF0D6EFD),
    "bg-primary-subtle" to Color(0xFF031633),
    "bg-secondary" to Color(0xFF6C757D),
    "bg-secondary-subtle" to Color(0xFF161719),
    "bg-success" to Color(0xFF198754),
    "bg-success-subtle" to Color(0xFF051B11),
    "bg-danger" to Color(0xFFDC3545),
    "bg-danger-subtle" to Color(0xFF2C0B0E),
    "bg-warning" to Color(0xFFFFC107),
    "bg-warning-subtle" to Color(0xFF332701),
    "bg-info" to Color(0xFF0DCAF0),
    "bg-info-subtle" to Color(0xFF032830),
    "bg-light" to Color(0xFFF8F9FA),
    "bg-light-subtle" to Color(0xFF343A40),
    "bg-dark" to Color(0xFF212529),
    "bg-dark-subtle" to Color(0xFF1A1D20),
    "bg-body-secondary" to Color(0xFF343A40),
    "bg-body-tertiary" to Color(0xFF2B3035),
    "bg-body" to Color(0xFF212529),
    "bg-black" to Color(0xFF000000),
    "bg-white" to Color(0xFFFFFFFF),
    "bg-transparent" to Color.Transparent
)

/**
 * Text palettes follow the same rule as the background ones, with one key set shared by both
 * themes.
 */
private val BOOTSTRAP_TEXT_COLORS_LIGHT = mapOf(
    "text-white" to Color(0xFFFFFFFF),
    "text-primary-emphasis" to Color(0xFF052C65),
    "text-secondary-emphasis" to Color(0xFF2B2F32),
    "text-success-emphasis" to Color(0xFF0A3622),
    "text-danger-emphasis" to Color(0xFF58151C),
    "text-warning-emphasis" to Color(0xFF664D03),
    "text-info-emphasis" to Color(0xFF055160),
    "text-light-emphasis" to Color(0xFF495057),
    "text-dark-emphasis" to Color(0xFF495057),
    "text-body" to Color(0xFF212529),
    "text-dark" to Color(0xFF212529)
)

private val BOOTSTRAP_TEXT_COLORS_DARK = mapOf(
    "text-white" to Color(0xFFFFFFFF),
    "text-primary-emphasis" to Color(0xFF6EA8FE),
    "text-secondary-emphasis" to Color(0xFFA7ACB1),
    "text-success-emphasis" to Color(0xFF75B798),
    "text-danger-emphasis" to Color(0xFFEA868F),
    "text-warning-emphasis" to Color(0xFFFFDA6A),
    "text-info-emphasis" to Color(0xFF6EDFF6),
    "text-light-emphasis" to Color(0xFFF8F9FA),
    "text-dark-emphasis" to Color(0xFFDEE2E6),
    "text-body" to Color(0xFFDEE2E6),
    "text-dark" to Color(0xFF212529)
)

/**
 * Splits the class string on whitespace and returns the color of the first token the palette
 * knows, so in "p-2 bg-success bg-danger" the earlier bg-success wins. Null or blank input yields
 * no match.
 */
private fun resolveBootstrapColorOrNull(
    rawClasses: String?,
    palette: Map<String, Color>
): Color? {
    val classes = rawClasses?.trim()
        ?.split(Regex("\\s+"))
        .orEmpty()
    return classes.firstNotNullOfOrNull { palette[it] }
}

/**
 * Matches rgb() and rgba() with an optional alpha that may start with a dot, such as .5; the
 * pattern is unanchored, but matchEntire still requires the whole string to fit.
 */
private val RGB_REGEX = Regex(
    pattern = """rgba?\(\s*(\d{1,3})\s*,\s*(\d{1,3})\s*,\s*(\d{1,3})(?:\s*,\s*([0-9]*\.?[0-9]+)\s*)?\)""",
    option = RegexOption.IGNORE_CASE
)

fun parseBackendColorOrNull(rawColor: String?): Color? {
    val normalized = rawColor?.trim().orEmpty()
    if (normalized.isEmpty()) return null

    // Channels above 255 are clamped, so rgb(300, 0, 0) is pure red; a missing alpha group yields
    // an empty string that fails toFloatOrNull and defaults to 1.
    RGB_REGEX.matchEntire(normalized)?.let { match ->
        val red = match.groupValues[1].toIntOrNull()?.coerceIn(0, 255) ?: return null
        val green = match.groupValues[2].toIntOrNull()?.coerceIn(0, 255) ?: return null
        val blue = match.groupValues[3].toIntOrNull()?.coerceIn(0, 255) ?: return null
        val alpha = match.groupValues.getOrNull(4)
            ?.toFloatOrNull()
            ?.coerceIn(0f, 1f)
            ?: 1f

        return Color(
            red = red / 255f,
            green = green / 255f,
            blue = blue / 255f,
            alpha = alpha
        )
    }

    // Any other text goes to the platform parser, which handles hex forms such as #RRGGBB and
    // #AARRGGBB plus some color names; its IllegalArgumentException on unknown input becomes null.
    return try {
        Color(android.graphics.Color.parseColor(normalized))
    } catch (_: IllegalArgumentException) {
        null
    }
}

fun resolveBackendBackgroundColor(
    rawColor: String?,
    rawClass: String?,
    isDarkTheme: Boolean
): Color? {
    return parseBackendColorOrNull(rawColor)
        ?: resolveBootstrapColorOrNull(
            rawClasses = rawClass,
            palette = if (isDarkTheme) BOOTSTRAP_BACKGROUND_COLORS_DARK else BOOTSTRAP_BACKGROUND_COLORS_LIGHT
        )
}

fun resolveBackendTextColor(
    rawColor: String?,
    rawClass: String?,
    isDarkTheme: Boolean
): Color? {
    return parseBackendColorOrNull(rawColor)
        ?: resolveBootstrapColorOrNull(
            rawClasses = rawClass,
            palette = if (isDarkTheme) BOOTSTRAP_TEXT_COLORS_DARK else BOOTSTRAP_TEXT_COLORS_LIGHT
        )
}

/**
 * Only the color string is consulted, never a class name, so an item styled only by class gets the
 * fallback border color.
 */
fun resolveBackendBorderColor(
    rawBackgroundColor: String?,
    fallback: Color
): Color {
    return parseBackendColorOrNull(rawBackgroundColor) ?: fallback
}

/**
 * Width is read as dp; zero or negative widths mean no border, signalled by null.
 */
fun backendBorderStroke(borderWidth: Int, borderColor: Color): BorderStroke? {
    if (borderWidth <= 0) return null
    return BorderStroke(width = borderWidth.dp, color = borderColor)
}
