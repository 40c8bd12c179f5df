/*
 * Builds the JSON object for a SetCardPushChange field by field for Gson, so absent values are
 * omitted rather than written.
 */
package com.example.govori.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class SetCardPushChangeSerializer : JsonSerializer<SetCardPushChange> {
    override fun serialize(
        src: SetCardPushChange,
        typeOfSrc: Type?,
        context: JsonSerializationContext,
    ): JsonElement = JsonObject().apply {
        // These three keys are written for every change because their fields cannot be null.
        addProperty("operation", src.operation)
        addProperty("set_id", src.set_id)
        addProperty("card_id", src.card_id)
        // Each optional key is added only when its value is non-null, so a change with just boost
        // = 3 yields operation, set_id, card_id and boost, nothing more.
        src.unavailable_now?.let { addProperty("unavailable_now", it) }
        src.order?.let { addProperty("order", it) }
        src.boost?.let { addProperty("boost", it) }
        src.used_counter?.let { addProperty("used_counter", it) }
        src.used_at?.let { addProperty("used_at", it) }
        src.sync_version?.let { addProperty("sync_version", it) }
    }
}
