/*
 * Holds one suggested reply's text along with cards anchored to words in it.
 */
package com.example.govori.messenger

data class DialogueDictationQuickReply(
    val text: String,
    val cards: List<DialogueDictationCard> = emptyList(),
)
