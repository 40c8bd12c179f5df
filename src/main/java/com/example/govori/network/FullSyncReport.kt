/*
 * Counts of what a full sync created, updated, linked or failed to handle, with one Int per kind
 * and each defaulting to zero.
 */
package com.example.govori.network

data class FullSyncReport(
    val categories_created: Int = 0,
    val categories_updated: Int = 0,
    val sets_created: Int = 0,
    val sets_updated: Int = 0,
    val cards_created: Int = 0,
    val cards_updated: Int = 0,
    val set_categories_linked: Int = 0,
    val set_cards_linked: Int = 0,
    val set_cards_updated: Int = 0,
    val history_created: Int = 0,
    val config_updated: Int = 0,
    val media_failed_cards: Int = 0
)
