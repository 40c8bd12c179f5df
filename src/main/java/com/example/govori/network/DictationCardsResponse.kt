/*
 * Dictation result holding text, a question flag, and card and quick-reply lists that stay null by
 * default rather than empty.
 */
package com.example.govori.network

data class DictationCardsResponse(
    val text: String? = null,
    val is_question: Boolean = false,
    val cards: List<DictationCardDto>? = null,
    val quick_replies: List<DictationQuickReplyDto>? = null
)
