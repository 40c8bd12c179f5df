/*
 * Lists five message actions: play, repeat, copy, edit and delete.
 */
package com.example.govori.messenger

enum class DialogueMessageAction {
    PLAY,
    REPEAT,
    COPY,
    EDIT,
    DELETE
}
