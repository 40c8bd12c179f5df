/*
 * Declares the three-value card ordering enum; renaming a constant changes the name it is stored
 * under.
 */
package com.example.govori.ui.screens

/**
 * How cards are ordered on the board and in admin: the stored order, most used first, or most
 * recently used first. Stored by name in PrefsManager; synced as "custom_order", "usage_count" and
 * "last_used".
 */
enum class CardSortMethod {
    CUSTOM_ORDER,
    USAGE_COUNT,
    LAST_USED,
}
