/*
 * Describes a partial settings push: every field defaults to null and ConfigPushChangeSerializer
 * emits only non-null ones.
 */
package com.example.govori.network

data class ConfigPushChange(
    val active_set_id: Int? = null,
    val theme: String? = null,
    val cards_in_folders: Boolean? = null,
    val cards_scroll_by_screen: Boolean? = null,
    val cards_voice_provider: String? = null,
    val cards_browser_voice: String? = null,
    val cards_voice: String? = null,
    val show_disabled_cards: Boolean? = null,
    val cards_sort: String? = null,
    val click_card_behavior: String? = null,
    val use_ai_phrase_generation: Boolean? = null,
    val cards_delete_after_play: Boolean? = null,
    val close_category_on_card_selection: Boolean? = null,
    val pattern_lock_enabled: Boolean? = null,
    val pattern_lock: String? = null,
    val communicator_tg_enabled: Boolean? = null,
    val communicator_tg_bot_token: String? = null,
    val communicator_tg_chat_ids: List<String>? = null,
    val sync_version: Int? = null,
    @Transient val include_active_set_id: Boolean = false,
)
