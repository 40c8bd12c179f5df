/*
 * Builds the push JSON by hand: each setting is copied under its own key only when non-null, so a
 * push carries just the changed settings. active_set_id is the one key that can carry a null
 * value.
 */
package com.example.govori.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class ConfigPushChangeSerializer : JsonSerializer<ConfigPushChange> {
    override fun serialize(
        src: ConfigPushChange,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement {
        val o = JsonObject()
        // Example: id null and include_active_set_id true still adds the key; id null and flag
        // false omits it.
        if (src.active_set_id != null || src.include_active_set_id) {
            // context.serialize gives JsonNull for a null id, stored as a null entry.
            o.add("active_set_id", context.serialize(src.active_set_id))
        }
        src.theme?.let { o.addProperty("theme", it) }
        src.cards_in_folders?.let { o.addProperty("cards_in_folders", it) }
        src.cards_scroll_by_screen?.let { o.addProperty("cards_scroll_by_screen", it) }
        src.cards_voice_provider?.let { o.addProperty("cards_voice_provider", it) }
        src.cards_browser_voice?.let { o.addProperty("cards_browser_voice", it) }
        src.cards_voice?.let { o.addProperty("cards_voice", it) }
        src.show_disabled_cards?.let { o.addProperty("show_disabled_cards", it) }
        src.cards_sort?.let { o.addProperty("cards_sort", it) }
        src.click_card_behavior?.let { o.addProperty("click_card_behavior", it) }
        src.use_ai_phrase_generation?.let { o.addProperty("use_ai_phrase_generation", it) }
        src.cards_delete_after_play?.let { o.addProperty("cards_delete_after_play", it) }
        src.close_category_on_card_selection?.let { o.addProperty("close_category_on_card_selection", it) }
        src.pattern_lock_enabled?.let { o.addProperty("pattern_lock_enabled", it) }
        src.pattern_lock?.let { o.addProperty("pattern_lock", it) }
        src.communicator_tg_enabled?.let { o.addProperty("communicator_tg_enabled", it) }
        src.communicator_tg_bot_token?.let { o.addProperty("communicator_tg_bot_token", it) }
        // Serialized via the context into a string array; an empty list still yields an empty
        // array.
        src.communicator_tg_chat_ids?.let {
            o.add("communicator_tg_chat_ids", context.serialize(it))
        }
        src.sync_version?.let { o.addProperty("sync_version", it) }
        // Key order follows the order of the statements above.
        return o
    }
}
