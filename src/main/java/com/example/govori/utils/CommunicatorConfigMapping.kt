/*
 * Maps sync strings to UI enums ignoring case: several alias spellings map to each constant,
 * otherwise the enum name itself is tried, and unknown strings give null instead of throwing.
 */
package com.example.govori.utils

import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.CardSortMethod

fun cardClickBehaviorFromSyncValue(value: String): CardClickBehavior? = when (value.lowercase()) {
    "phrase", "add_to_selected", "selected" -> CardClickBehavior.ADD_TO_SELECTED
    "play", "play_audio" -> CardClickBehavior.PLAY_AUDIO
    else -> runCatching { CardClickBehavior.valueOf(value.uppercase()) }.getOrNull()
}

/**
 * Example: "Used_At" lowercases to "used_at" and gives LAST_USED.
 */
fun cardSortMethodFromSyncValue(value: String): CardSortMethod? = when (value.lowercase()) {
    "manual", "sort_order", "order", "custom_order" -> CardSortMethod.CUSTOM_ORDER
    "recent", "used_at", "last_used" -> CardSortMethod.LAST_USED
    "usage", "usage_count", "used_counter" -> CardSortMethod.USAGE_COUNT
    else -> runCatching { CardSortMethod.valueOf(value.uppercase()) }.getOrNull()
}
