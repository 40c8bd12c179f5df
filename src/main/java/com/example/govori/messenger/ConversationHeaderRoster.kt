package com.example.govori.messenger

/**
 * The local [user] and everyone else in the conversation, as shown in the
 * header: the first few avatars, an overflow count, and the joined names.
 */
data class ConversationHeaderRoster(
    val user: ConversationRowParticipant,
    val others: List<ConversationRowParticipant>,
) {
    val visible: List<ConversationRowParticipant> get() = others.take(ROSTER_AVATARS_LIMIT)
    /**
     * With six others, four avatars show and overflow is two; three others give zero, never
     * negative.
     */
    val overflow: Int get() = (others.size - ROSTER_AVATARS_LIMIT).coerceAtLeast(0)
    /**
     * Names cover every other participant, including those hidden behind the overflow count.
     */
    val names: String get() = others.joinToString(NAME_SEPARATOR) { it.name }

    private companion object {
        const val ROSTER_AVATARS_LIMIT = 4
        const val NAME_SEPARATOR = ", "
    }
}
