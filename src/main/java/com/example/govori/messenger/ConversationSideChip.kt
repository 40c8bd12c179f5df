/*
 * Pairs a participant with an active flag and role status, defaulting to inactive and NONE.
 */
package com.example.govori.messenger

data class ConversationSideChip(
    val participant: ConversationRowParticipant,
    val active: Boolean = false,
    val status: ConversationRoleStatus = ConversationRoleStatus.NONE,
)
