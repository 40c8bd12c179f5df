package com.example.govori.messenger

/** Участники строки диалога: пользователь и уголки. */
data class ConversationRoster(
    val user: ConversationRowParticipant,
    val corners: List<ConversationRowParticipant>
)
