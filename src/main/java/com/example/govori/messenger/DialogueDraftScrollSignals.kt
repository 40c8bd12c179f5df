/*
 * Holds whether a draft has text, plus its card and quick-reply counts.
 */
package com.example.govori.messenger

data class DialogueDraftScrollSignals(
    val hasText: Boolean,
    val cardCount: Int,
    val quickReplyCount: Int
)
