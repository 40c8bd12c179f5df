/*
 * Holds the composer flags; derived properties decide which buttons show from the available
 * channels, the visible channels and the user flag.
 */
package com.example.govori.messenger

// Состояние кнопок и полей композера диалога.
data class DialogueComposerControls(
    val visible: Boolean,
    val isUser: Boolean = false,
    val channels: Set<DialogueInputChannel> = emptySet(),
    val visibleChannels: Set<DialogueInputChannel> = emptySet(),
    val editor: Boolean = false,
    val textEditable: Boolean = false,
    val cardsCta: Boolean = false,
    val companionTools: Boolean = false
) {
    /**
     * Simple cards win when both card channels are present; null when neither is.
     */
    val cardsChannel: DialogueInputChannel?
        get() = when {
            DialogueInputChannel.CARDS_SIMPLE in channels -> DialogueInputChannel.CARDS_SIMPLE
            DialogueInputChannel.CARDS_ADVANCED in channels -> DialogueInputChannel.CARDS_ADVANCED
            else -> null
        }

    // Простой канал карточек открывается листом.
    val cardsAsSheet: Boolean get() = cardsChannel == DialogueInputChannel.CARDS_SIMPLE

    /**
     * Hidden while the cards call-to-action shows, or when the chosen card channel isn't visible.
     */
    val cardsButton: Boolean get() = !cardsCta && cardsChannel != null && cardsChannel in visibleChannels

    /**
     * Needs both a visible keyboard channel and isUser, whereas mic ignores isUser.
     */
    val keyboardButton: Boolean get() = DialogueInputChannel.KEYBOARD in visibleChannels && isUser

    val mic: Boolean get() = DialogueInputChannel.VOICE in visibleChannels
}
