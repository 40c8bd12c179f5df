/*
 * Replacement content for a message, with cards and quick replies empty unless they are given.
 */
package com.example.govori.network

data class DialogueMessagePatchRequest(
    val text: String,
    val cards: List<ConversationMessageCardDto> = emptyList(),
    val quick_replies: List<DialogueQuickReplyDto> = emptyList()
)
