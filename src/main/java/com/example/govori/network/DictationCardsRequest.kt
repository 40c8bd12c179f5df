package com.example.govori.network

/**
 * The dictated phrase to turn into cards.
 */
data class DictationCardsRequest(
    val text: String? = null
)
