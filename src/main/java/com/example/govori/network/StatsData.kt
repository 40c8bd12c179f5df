/*
 * Holds three counts and converts them into the screen-level AccountStats.
 */
package com.example.govori.network

import com.example.govori.ui.screens.AccountStats

data class StatsData(val cards_count: Int, val categories_count: Int, val sets_count: Int) {
    /**
     * Passes the counts by position as cards, categories, sets, so this order must match the
     * AccountStats constructor.
     */
    fun toAccountStats(): AccountStats {
        return AccountStats(
            cards_count,
            categories_count,
            sets_count
        )
    }
}
