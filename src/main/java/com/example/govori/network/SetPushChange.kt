/*
 * Carries one set change as an operation string; every other field is optional and defaults to
 * null when not given.
 */
package com.example.govori.network

data class SetPushChange(
    val operation: String,
    val id: Int? = null,
    val name: String? = null,
    val local_id: Int? = null,
    val show_disabled_cards: Boolean? = null,
    val cards_in_folders: Boolean? = null,
    val click_card_behavior: String? = null,
    val sync_version: Int? = null
)
