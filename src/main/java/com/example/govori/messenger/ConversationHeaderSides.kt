package com.example.govori.messenger

/**
 * Both sides of the active conversation header, and whether the user can
 * switch to the other side's role.
 */
data class ConversationHeaderSides(
    val start: ConversationSideChip,
    val end: ConversationSideChip,
    val canSwitchRole: Boolean = false,
)
