/*
 * Dictation card tied to a run of words by word_index and word_count, which default to -1 and 1,
 * plus optional identifiers and image.
 */
package com.example.govori.network

data class DictationCardDto(
    val card_id: Int? = null,
    val name: String? = null,
    val unit_text: String? = null,
    val word_index: Int = -1,
    val word_count: Int = 1,
    val arasaac_id: Int? = null,
    val image: String? = null
)
