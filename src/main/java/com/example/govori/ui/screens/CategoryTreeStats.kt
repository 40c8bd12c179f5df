/*
 * Mutable counters for total, active and unavailable items, starting at zero for in-place
 * increments.
 */
package com.example.govori.ui.screens

internal data class CategoryTreeStats(
    var total: Int = 0,
    var active: Int = 0,
    var unavailable: Int = 0
)
