/*
 * Holds a color as hue degrees, saturation, value and alpha; coerced wraps hue into 0..360 and
 * clamps the others to 0..1.
 */
package com.example.govori.utils

import kotlin.ranges.coerceIn

data class AppearanceHsva(
    val hue: Float,
    val saturation: Float,
    val value: Float,
    val alpha: Float = 1f
) {
    fun coerced(): AppearanceHsva = copy(
        hue = ((hue % 360f) + 360f) % 360f,
        saturation = saturation.coerceIn(0f, 1f),
        value = value.coerceIn(0f, 1f),
        alpha = alpha.coerceIn(0f, 1f)
    )
}
