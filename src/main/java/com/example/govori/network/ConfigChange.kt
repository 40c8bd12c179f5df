/*
 * Holds one configuration change as nullable settings plus the set of JSON keys that arrived, so a
 * caller can tell an omitted key from one sent as null, since both leave the property null. The
 * deserializer fills both transient fields. An object built any other way keeps presenceTracked
 * false, so hasField answers true for every name.
 */
package com.example.govori.network

import kotlin.jvm.Transient

/**
 * Example with tracking on: presentFields {"theme"} gives hasField("theme") true and
 * hasField("pattern_lock") false.
 */
data class ConfigChange(
    val active_set_id: Int?,
    val theme: String?,
    val cards_in_folders: Boolean?,
    val cards_scroll_by_screen: Boolean? = null,
    val cards_voice_provider: String?,
    val cards_browser_voice: String?,
    val cards_voice: String?,
    val show_disabled_cards: Boolean?,
    val cards_sort: String?,
    val click_card_behavior: String?,
    val use_ai_phrase_generation: Boolean?,
    val cards_delete_after_play: Boolean? = null,
    val close_category_on_card_selection: Boolean? = null,
    val pattern_lock_enabled: Boolean?,
    val pattern_lock: String?,
    val communicator_tg_enabled: Boolean?,
    val communicator_tg_bot_token: String?,
    val communicator_tg_chat_ids: List<String>?,
    val created_at: String?,
    val updated_at: String?,
    val sync_version: Int?,
    /**
     * Транзиентное (gson-пропуск): JSON-ключи, присутствовавшие в
     * полученном объекте. Заполняется [ConfigChangeDeserializer]'ом.
     */
    @Transient val presentFields: Set<String> = emptySet(),
    /** true, если [presentFields] заполнены при десериализации. */
    @Transient val presenceTracked: Boolean = false
) {
    /**
     * Без [presenceTracked] любое поле считается «присутствующим».
     */
    fun hasField(name: String): Boolean = !presenceTracked || name in presentFields
}
