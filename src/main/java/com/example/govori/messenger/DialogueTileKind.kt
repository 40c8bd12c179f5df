package com.example.govori.messenger

/**
 * How a dialogue card tile is drawn: the "?" marker, the card's picture, or its name when it has no
 * picture.
 */
sealed interface DialogueTileKind {
    data object Question : DialogueTileKind

    data class Name(val name: String) : DialogueTileKind

    data class Image(val image: String) : DialogueTileKind
}
