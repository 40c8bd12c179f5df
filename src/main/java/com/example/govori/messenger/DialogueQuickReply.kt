/*
 * A keyed reply whose text and cards default to empty.
 */
package com.example.govori.messenger

data class DialogueQuickReply(
    val key: String,
    val text: String = "",
    val cards: List<DialogueCard> = emptyList()
)
