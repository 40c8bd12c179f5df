/*
 * Holds one full-sync snapshot of configuration: the active set, card display and voice choices,
 * card behaviour, pattern lock, Telegram relay settings and a sync version.
 */
package com.example.govori.network

/**
 * Every property is nullable and defaults to null, so a payload may carry any subset of settings,
 * and readers must handle null for each field.
 */
data class FullSyncConfigPayload(
    // Identification
    val active_set_id: Int? = null,
    val active_set_local_id: Int? = null,
    // UI / Display
    val cards_in_folders: Boolean? = null,
    val cards_scroll_by_screen: Boolean? = null,
    // Voice
    val cards_voice_provider: String? = null,
    val cards_browser_voice: String? = null,
    val cards_voice: String? = null,
    // Cards management
    val show_disabled_cards: Boolean? = null,
    val cards_sort: String? = null,
    val click_card_behavior: String? = null,
    val use_ai_phrase_generation: Boolean? = null,
    val cards_delete_after_play: Boolean? = null,
    val close_category_on_card_selection: Boolean? = null,
    // Security
    val pattern_lock_enabled: Boolean? = null,
    val pattern_lock: String? = null,
    // Telegram
    val communicator_tg_enabled: Boolean? = null,
    val communicator_tg_bot_token: String? = null,
    val communicator_tg_chat_ids: List<String>? = null,
    // Version
    val sync_version: Int? = null,
)
