/*
 * Describes one dictated card; the default wordIndex of -1 matches no word, so the card anchors at
 * the text end.
 */
package com.example.govori.messenger

data class DialogueDictationCard(
    val serverCardId: Int? = null,
    val name: String,
    val unitText: String = "",
    val wordIndex: Int = -1,
    val wordCount: Int = 1,
    val arasaacId: Int? = null,
    val image: String? = null,
)
