/*
 * Describes one conversation participant; isUser is true only when participantKind equals
 * KIND_USER exactly.
 */
package com.example.govori.messenger

data class ConversationRowParticipant(
    val profileId: Int,
    val name: String,
    val photoUrl: String?,
    val participantKind: String,
) {
    val isUser: Boolean get() = participantKind == KIND_USER

    companion object {
        const val KIND_USER = "user"
        const val KIND_COMPANION = "companion"
    }
}
