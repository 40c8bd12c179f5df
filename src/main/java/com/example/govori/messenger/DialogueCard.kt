/*
 * Holds one card; only name is required, the rest have defaults.
 */
package com.example.govori.messenger

data class DialogueCard(
    val cardId: Int? = null,
    val name: String,
    val image: String? = null,
    val key: String = "",
    val textAnchor: Int = 0,
    val textWords: Int = 1,
    val proposed: Boolean = false,
    val arasaacId: Int? = null,
) {
    /**
     * Surrounding whitespace is ignored, so " ? " also counts.
     */
    val isQuestionMark: Boolean get() = name.trim() == "?"
}
