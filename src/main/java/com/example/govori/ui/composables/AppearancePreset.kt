/*
 * Defines named colour presets, each pairing a backend background class with an optional text
 * class, in the order the appearance editor offers them.
 */
package com.example.govori.ui.composables

/**
 * textClass may be null to leave the text colour unset, but every listed preset sets it.
 */
data class AppearancePreset(
    val label: String,
    val bgClass: String,
    val textClass: String? = null
)

/** The colour presets offered by the appearance editor (backend Bootstrap classes). */
internal val appearancePresets = listOf(
    AppearancePreset("Синий", "bg-primary", "text-white"),
    AppearancePreset("Голубой", "bg-info", "text-dark"),
    AppearancePreset("Зелёный", "bg-success", "text-white"),
    AppearancePreset("Жёлтый", "bg-warning", "text-dark"),
    AppearancePreset("Красный", "bg-danger", "text-white"),
    AppearancePreset("Серый", "bg-secondary", "text-white"),
    AppearancePreset("Светлый", "bg-light", "text-dark"),
    AppearancePreset("Тёмный", "bg-dark", "text-white"),
)
