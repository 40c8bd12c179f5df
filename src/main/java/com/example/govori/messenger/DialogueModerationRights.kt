/*
 * Holds an account-wide moderation flag and moderator profile ids keyed by conversation id.
 */
package com.example.govori.messenger

data class DialogueModerationRights(
    val accountCanModerate: Boolean = false,
    val profileIdsByConversation: Map<Int, List<Int>> = emptyMap()
) {
    /**
     * An unknown conversation id gives an empty list.
     */
    fun moderatorProfileIds(conversationId: Int): List<Int> =
        profileIdsByConversation[conversationId].orEmpty()
}
