package com.example.govori.ui.composables

/**
 * Preset pairing a background class with an optional text class.
 */
data class AppearancePreset(
    val label: String,
    val bgClass: String,
    val textClass: String? = null
)
