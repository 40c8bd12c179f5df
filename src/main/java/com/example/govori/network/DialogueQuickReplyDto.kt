/*
 * Quick reply made of display text and optional cards, both empty by default.
 */
package com.example.govori.network

data class DialogueQuickReplyDto(
    val text: String = "",
    val cards: List<ConversationMessageCardDto> = emptyList()
)
