/*
 * Builds a ConfigChange from a JSON object by reading each setting under a key string identical to
 * its property name. It also stores the object's whole key set and switches presence tracking on,
 * which makes ConfigChange.hasField reflect the payload instead of answering true for everything.
 */
package com.example.govori.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Десериализация ConfigChange с фиксацией presence-тегов: набор ключей,
 * реально присутствовавших в JSON, сохраняется в [ConfigChange.presentFields].
 */
internal class ConfigChangeDeserializer : JsonDeserializer<ConfigChange> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ConfigChange? {
        // A missing element or a JSON null yields a null ConfigChange rather than an object with
        // all fields empty, so callers must handle null.
        if (json == null || json.isJsonNull) return null
        // An array or primitive element makes asJsonObject throw IllegalStateException, which
        // propagates out of deserialize.
        val o = json.asJsonObject

        // presentFields takes every key of the object, including unknown keys and keys whose value
        // is null. A key sent as null therefore counts as present even though its property stays
        // null.
        return ConfigChange(
            active_set_id = o.intOrNull("active_set_id"),
            theme = o.stringOrNull("theme"),
            cards_in_folders = o.booleanOrNull("cards_in_folders"),
            cards_scroll_by_screen = o.booleanOrNull("cards_scroll_by_screen"),
            cards_voice_provider = o.stringOrNull("cards_voice_provider"),
            cards_browser_voice = o.stringOrNull("cards_browser_voice"),
            cards_voice = o.stringOrNull("cards_voice"),
            show_disabled_cards = o.booleanOrNull("show_disabled_cards"),
            cards_sort = o.stringOrNull("cards_sort"),
            click_card_behavior = o.stringOrNull("click_card_behavior"),
            use_ai_phrase_generation = o.booleanOrNull("use_ai_phrase_generation"),
            cards_delete_after_play = o.booleanOrNull("cards_delete_after_play"),
            close_category_on_card_selection = o.booleanOrNull("close_category_on_card_selection"),
            pattern_lock_enabled = o.booleanOrNull("pattern_lock_enabled"),
            pattern_lock = o.stringOrNull("pattern_lock"),
            communicator_tg_enabled = o.booleanOrNull("communicator_tg_enabled"),
            communicator_tg_bot_token = o.stringOrNull("communicator_tg_bot_token"),
            communicator_tg_chat_ids = o.stringListOrNull("communicator_tg_chat_ids"),
            created_at = o.stringOrNull("created_at"),
            updated_at = o.stringOrNull("updated_at"),
            sync_version = o.intOrNull("sync_version"),
            presentFields = o.keySet(),
            presenceTracked = true
        )
    }
}
