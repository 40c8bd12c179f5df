/*
 * Converts between color strings and AppearanceHsva. Text in #RRGGBB or rgb()/rgba() form is
 * parsed into hue, saturation, value and alpha. Formatting goes back through RGB and prints hex
 * when fully opaque and rgba otherwise. Channels stay within 0..255 and alpha within 0..1 on both
 * paths.
 */
package com.example.govori.utils

import kotlin.math.abs
import kotlin.math.roundToInt

private val HEX_REGEX = Regex("^#([0-9A-Fa-f]{6})$")
private val RGBA_REGEX = Regex(
    pattern = """^rgba?\(\s*(\d{1,3})\s*,\s*(\d{1,3})\s*,\s*(\d{1,3})(?:\s*,\s*([0-9]*\.?[0-9]+)\s*)?\)$""",
    option = RegexOption.IGNORE_CASE
)

fun parseAppearanceColor(raw: String?): AppearanceHsva? {
    val normalized = raw?.trim().orEmpty()
    if (normalized.isEmpty()) return null

    HEX_REGEX.matchEntire(normalized)?.let { match ->
        val hex = match.groupValues[1]
        val red = hex.substring(0, 2).toInt(16)
        val green = hex.substring(2, 4).toInt(16)
        val blue = hex.substring(4, 6).toInt(16)
        return rgbToHsva(red, green, blue, alpha = 1f)
    }

    RGBA_REGEX.matchEntire(normalized)?.let { match ->
        val red = match.groupValues[1].toIntOrNull() ?: return null
        val green = match.groupValues[2].toIntOrNull() ?: return null
        val blue = match.groupValues[3].toIntOrNull() ?: return null
        // Kotlin reports an unmatched optional group as an empty string, so a missing fourth value
        // means full opacity; channels up to 999 pass the pattern and are clamped below.
        val alpha = match.groupValues.getOrNull(4)
            ?.takeIf { it.isNotBlank() }
            ?.toFloatOrNull()
            ?: 1f
        return rgbToHsva(
            red.coerceIn(0, 255),
            green.coerceIn(0, 255),
            blue.coerceIn(0, 255),
            alpha.coerceIn(0f, 1f)
        )
    }

    return null
}

fun formatAppearanceColor(color: AppearanceHsva): String {
    val coerced = color.coerced()
    val (red, green, blue) = appearanceRgb(coerced)
    if (coerced.alpha >= 1f) {
        return "#%02X%02X%02X".format(red, green, blue)
    }

    // Alpha is rounded to two decimals and whole results print without a fraction: 0.456 becomes
    // 0.46, while 0.999 rounds to 1 and prints as rgba(r, g, b, 1).
    val alpha = ((coerced.alpha * 100f).roundToInt() / 100f)
    val alphaText = if (alpha == alpha.toInt().toFloat()) {
        alpha.toInt().toString()
    } else {
        alpha.toString()
    }
    return "rgba($red, $green, $blue, $alphaText)"
}

fun appearanceRgb(color: AppearanceHsva): Triple<Int, Int, Int> {
    val coerced = color.coerced()
    val chroma = coerced.value * coerced.saturation
    val huePrime = coerced.hue / 60f
    // Hue falls into one of six 60-degree sectors; hue 30, saturation 1, value 1 gives chroma 1
    // and x 0.5, so RGB 255, 128, 0.
    val x = chroma * (1f - abs((huePrime % 2f) - 1f))
    val (r1, g1, b1) = when {
        huePrime < 1f -> Triple(chroma, x, 0f)
        huePrime < 2f -> Triple(x, chroma, 0f)
        huePrime < 3f -> Triple(0f, chroma, x)
        huePrime < 4f -> Triple(0f, x, chroma)
        huePrime < 5f -> Triple(x, 0f, chroma)
        else -> Triple(chroma, 0f, x)
    }
    val match = coerced.value - chroma

    return Triple(
        ((r1 + match) * 255f).roundToInt().coerceIn(0, 255),
        ((g1 + match) * 255f).roundToInt().coerceIn(0, 255),
        ((b1 + match) * 255f).roundToInt().coerceIn(0, 255)
    )
}

private fun rgbToHsva(red: Int, green: Int, blue: Int, alpha: Float): AppearanceHsva {
    val r = red / 255f
    val g = green / 255f
    val b = blue / 255f
    val max = maxOf(r, g, b)
    val min = minOf(r, g, b)
    val delta = max - min
    val hue = (when {
        delta == 0f -> 0f
        // The red branch can go negative when blue exceeds green: rgb(255, 0, 128) gives about
        // -30.1, which the outer wrap turns into 329.9.
        max == r -> 60f * (((g - b) / delta) % 6f)
        max == g -> 60f * (((b - r) / delta) + 2f)
        else -> 60f * (((r - g) / delta) + 4f)
    } % 360f + 360f) % 360f

    // Black has max 0, so saturation is set to 0 instead of dividing by zero.
    return AppearanceHsva(
        hue = hue,
        saturation = if (max == 0f) 0f else delta / max,
        value = max,
        alpha = alpha
    )
}
