/*
 * Phrase text with cards and quick replies, both empty by default.
 */
package com.example.govori.messenger

data class DialogueHistoryPhrase(
    val text: String,
    val cards: List<DialogueCard> = emptyList(),
    val quickReplies: List<DialogueQuickReply> = emptyList()
)
