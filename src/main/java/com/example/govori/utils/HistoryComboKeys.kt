/*
 * Turns a card list into a string key: ids of non-question cards joined by commas, with ":q" added
 * when a question card occurs, and hashed once the key is over the length limit.
 */
@file:JvmName("HistoryComboKeyKt")

package com.example.govori.utils

import java.security.MessageDigest

fun isQuestionCardName(name: String?): Boolean {
    return name
        ?.trim()
        .orEmpty() == HistoryComboKey.QUESTION_CARD_NAME
}

fun buildHistoryComboKey(cards: List<HistoryComboCard>?): String {
    var hasQuestion = false
    val visibleIds = mutableListOf<String>()

    cards.orEmpty().forEach { card ->
        if (isQuestionCardName(card.name)) {
            hasQuestion = true
        } else {
            card.id?.let { visibleIds.add(it.toString()) }
        }
    }

    // Only question cards or null ids give an empty key.
    if (visibleIds.isEmpty()) {
        return ""
    }

    // Ids 3 and 7 plus a question card give "3,7:q".
    val base = visibleIds.joinToString(",") + if (hasQuestion) ":q" else ""
    if (base.length <= HistoryComboKey.MAX_LENGTH) {
        return base
    }

    // Слишком длинный ключ заменяется его SHA-1 хешем
    return "sha1:" + sha1Hex(base)
}

private fun sha1Hex(value: String): String {
    val bytes = MessageDigest
        .getInstance("SHA-1")
        .digest(value.toByteArray(Charsets.UTF_8))

    return bytes.joinToString("") { byte ->
        "%02x".format(byte)
    }
}
