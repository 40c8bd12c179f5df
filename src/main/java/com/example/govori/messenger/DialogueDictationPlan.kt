/*
 * Carries the dictated text, a question flag, its cards and its quick replies for a draft.
 */
package com.example.govori.messenger

data class DialogueDictationPlan(
    val text: String,
    val isQuestion: Boolean = false,
    val cards: List<DialogueDictationCard> = emptyList(),
    val quickReplies: List<DialogueDictationQuickReply> = emptyList(),
)
