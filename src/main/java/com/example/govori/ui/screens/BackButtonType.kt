/*
 * Enum with two constants, HEADER and FIRST_CARD, and no logic.
 */
package com.example.govori.ui.screens

enum class BackButtonType {
    HEADER,
    FIRST_CARD,
}
