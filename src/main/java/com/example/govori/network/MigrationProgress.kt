/*
 * Tracks a migration run as cards done out of cards total.
 */
package com.example.govori.network

data class MigrationProgress(
    val running: Boolean = false,
    val cardsDone: Int = 0,
    val cardsTotal: Int = 0
) {
    /**
     * False when not running or when the total is 0 or 1; running with a total of 2 gives true.
     */
    val hasCounter: Boolean get() = running && cardsTotal > 1
}
