/*
 * Builds the Gson used for sync payloads and adds readers for JsonObject fields. Because nulls are
 * serialized, null fields appear in the JSON instead of being dropped. Custom adapters handle one
 * inbound config type and four outbound change and request types. The readers treat a missing key
 * and a JSON null alike and return null, which suits optional fields.
 */
package com.example.govori.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

fun createSyncGson(): Gson = GsonBuilder()
    .serializeNulls() // Явная отправка null
    .registerTypeAdapter(ConfigChange::class.java, ConfigChangeDeserializer())
    .registerTypeAdapter(ConfigPushChange::class.java, ConfigPushChangeSerializer())
    .registerTypeAdapter(CardPushChange::class.java, CardPushChangeSerializer())
    .registerTypeAdapter(SetCardPushChange::class.java, SetCardPushChangeSerializer())
    .registerTypeAdapter(CreateServerGroupRequest::class.java, CreateServerGroupRequestSerializer())
    .create()

/**
 * A present non-string primitive is still converted by asString; for example, 5 gives "5".
 */
internal fun JsonObject.stringOrNull(name: String): String? =
    if (!has(name) || get(name).isJsonNull) null else get(name).asString

internal fun JsonObject.intOrNull(name: String): Int? =
    if (!has(name) || get(name).isJsonNull) null else get(name).asInt

internal fun JsonObject.booleanOrNull(name: String): Boolean? =
    if (!has(name) || get(name).isJsonNull) null else get(name).asBoolean

/**
 * Accepts either a JSON array or a comma-separated string, and any other shape gives null. For
 * example, " a, ,b" and ["a", null, " b "] both yield [a, b].
 */
internal fun JsonObject.stringListOrNull(name: String): List<String>? {
    if (!has(name) || get(name).isJsonNull) return null
    val el = get(name)
    if (el.isJsonArray) {
        return el.asJsonArray.mapNotNull { it.takeIf { v -> !v.isJsonNull }?.asString?.trim()?.takeIf { s -> s.isNotBlank() } }
    }
    // Строка со значениями через запятую
    if (el.isJsonPrimitive) {
        return el.asString.split(",").map { it.trim() }.filter { it.isNotBlank() }
    }
    return null
}
