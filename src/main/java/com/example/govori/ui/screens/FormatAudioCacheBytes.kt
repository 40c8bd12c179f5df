/*
 * Turns a byte count into a short Russian size string by dividing by 1024 until the value fits a
 * unit, stopping at ГБ.
 */
package com.example.govori.ui.screens

import java.util.Locale

/**
 * Byte count for the audio cache line, in Russian units: bytes below 1 KB are shown whole
 * ("512 Б"), larger sizes with one decimal ("1,5 МБ").
 */
fun formatAudioCacheBytes(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} Б"
    val units = listOf("КБ", "МБ", "ГБ")
    var value = bytes / 1024.0
    var unit = 0
    // Example: 1572864 bytes divides to 1536.0, which is still at least 1024, so it divides again
    // to 1.5 and prints "1,5 МБ".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.forLanguageTag("ru"), "%.1f %s", value, units[unit])
}
