/*
 * Gson serializer for group creation requests that always writes the name and adds migration_key
 * only when it is non-null.
 */
package com.example.govori.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

internal class CreateServerGroupRequestSerializer : JsonSerializer<CreateServerGroupRequest> {
    override fun serialize(
        src: CreateServerGroupRequest,
        typeOfSrc: Type?,
        context: JsonSerializationContext,
    ): JsonElement = JsonObject().apply {
        addProperty("name", src.name)
        // When the key is null, the field is left out of the JSON instead of being written as
        // null.
        src.migration_key?.let { addProperty("migration_key", it) }
    }
}
