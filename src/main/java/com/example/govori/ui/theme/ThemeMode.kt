/*
 * Defines the three theme mode values: LIGHT, DARK and SYSTEM.
 */
package com.example.govori.ui.theme

enum class ThemeMode {
    LIGHT, DARK, SYSTEM
}
