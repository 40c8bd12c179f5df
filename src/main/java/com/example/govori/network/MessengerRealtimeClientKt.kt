/*
 * Converts org.json objects into plain Kotlin maps and lists for event parsing, turning
 * JSONObject.NULL into null at every nesting level.
 */
@file:JvmName("MessengerRealtimeClientKt")

package com.example.govori.network

import org.json.JSONArray
import org.json.JSONObject

/** Преобразует JSONObject в обычную Kotlin-карту, рекурсивно раскрывая вложенные объекты и массивы. */
fun JSONObject.toValueMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> toPlainValue(opt(key)) }

private fun toPlainValue(value: Any?): Any? =
    when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> value.toValueMap()
        is JSONArray -> (0 until value.length()).map { index -> toPlainValue(value.opt(index)) }
        else -> value
    }
