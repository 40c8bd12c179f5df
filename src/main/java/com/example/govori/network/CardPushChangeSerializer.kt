/*
 * Turns a CardPushChange into a Gson JsonObject by hand. The operation field is always written,
 * and every other field is written only when it is non-null. Gson calls serialize for each change
 * it encodes, so the payload carries only the fields a change actually sets.
 */
package com.example.govori.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Сериализует изменение карточки в JSON, пропуская поля со значением null.
 */
internal class CardPushChangeSerializer : JsonSerializer<CardPushChange> {
    /**
     * Записывает в JSON операцию и все заданные поля изменения.
     */
    override fun serialize(
        src: CardPushChange,
        typeOfSrc: Type?,
        context: JsonSerializationContext
    ): JsonElement {
        val obj = JsonObject()
        // operation is non-nullable in CardPushChange, so every produced object has at least this
        // key.
        obj.addProperty("operation", src.operation)
        // For example, CardPushChange(operation = op, id = 7) yields an object with just the
        // operation and id keys.
        if (src.id != null) obj.addProperty("id", src.id)
        if (src.name != null) obj.addProperty("name", src.name)
        if (src.local_id != null) obj.addProperty("local_id", src.local_id)
        if (src.category_id != null) obj.addProperty("category_id", src.category_id)
        // The list is handed to the context so it becomes a JSON array. An empty list is still
        // written as [], because only null is skipped.
        if (src.set_ids != null) obj.add("set_ids", context.serialize(src.set_ids))
        if (src.sort_order != null) obj.addProperty("sort_order", src.sort_order)
        if (src.boost != null) obj.addProperty("boost", src.boost)
        if (src.unavailable_now != null) obj.addProperty("unavailable_now", src.unavailable_now)
        if (src.used_counter != null) obj.addProperty("used_counter", src.used_counter)
        if (src.used_at != null) obj.addProperty("used_at", src.used_at)
        if (src.sync_version != null) obj.addProperty("sync_version", src.sync_version)
        if (src.image_base64 != null) obj.addProperty("image_base64", src.image_base64)
        if (src.thumb_base64 != null) obj.addProperty("thumb_base64", src.thumb_base64)
        return obj
    }
}
