/*
 * Four input modes: two card variants, keyboard and voice.
 */
package com.example.govori.messenger

enum class DialogueInputChannel {
    CARDS_SIMPLE,
    CARDS_ADVANCED,
    KEYBOARD,
    VOICE
}
