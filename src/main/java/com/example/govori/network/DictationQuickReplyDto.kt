/*
 * Holds a quick reply whose text and cards both default to null.
 */
package com.example.govori.network

data class DictationQuickReplyDto(
    val text: String? = null,
    val cards: List<DictationCardDto>? = null
)
