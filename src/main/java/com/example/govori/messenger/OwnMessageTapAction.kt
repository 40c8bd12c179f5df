/*
 * Possible outcomes of a message tap: play it, resend it, or ask.
 */
package com.example.govori.messenger

enum class OwnMessageTapAction {
    PLAY,
    SEND_AGAIN,
    ASK,
}
