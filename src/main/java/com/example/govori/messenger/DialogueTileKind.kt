package com.example.govori.messenger

/** What a dialogue card tile shows: the question mark, the card's picture, or only its name. */
sealed interface DialogueTileKind {
    data object Question : DialogueTileKind
    data class Image(val image: String) : DialogueTileKind
    data class Name(val name: String) : DialogueTileKind
}
