/*
 * Enum of the three stages a pattern change moves through; it holds no logic.
 */
package com.example.govori.ui.screens

/**
 * Steps of changing the pattern: draw the new one, draw it again to confirm, or the two drawings
 * did not match (the next drawing starts over as the new pattern).
 */
enum class PatternState {
    FIRST_PATTERN,
    CONFIRM_PATTERN,
    MISMATCH,
}
