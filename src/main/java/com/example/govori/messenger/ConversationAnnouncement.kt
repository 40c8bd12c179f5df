package com.example.govori.messenger

/**
 * One announcement: the [message] to read, if any, plus the dedup keys that
 * now count as announced.
 */
data class ConversationAnnouncement(
    val message: ConversationMessage?,
    val announcedKeys: Set<Int>,
)
