package com.example.govori.messenger

data class ConversationRow(
    val id: Int,
    val kind: ConversationKind,
    val title: String,
    val avatarUrl: String?,
    val participants: List<ConversationRowParticipant>,
    val unreadCount: Int,
    val lastMessageText: String,
    val lastMessageAt: Long?,
    val canPost: Boolean,
    val virtualInterlocutor: Boolean = false,
) {
    /**
     * Ignores the viewer, so the pair is always shown when the other checks pass.
     */
    val directPair: List<ConversationRowParticipant>
        get() = directPairFor(viewerProfileId = null)

    /** Имена пары участников для direct-строки списка чатов, иначе [title]. */
    val displayTitle: String
        get() = displayTitleFor(viewerProfileId = null)

    /**
     * Раскладка группы для строки списка: слева — первый участник-пользователь
     * с именем, справа — до четырёх остальных участников с именем. null — не
     * группа, либо подходящих участников в [participants] не хватает.
     */
    val roster: ConversationRoster?
        get() {
            // Only group rows get a roster; direct and other kinds fall through to the plain
            // title.
            if (kind != ConversationKind.GROUP) return null
            // The left slot must be a named user; groups of companions only return null.
            val left = participants.firstOrNull { it.isUser && it.name.isNotBlank() } ?: return null
            val right = participants
                .filter { it.name.isNotBlank() && it.profileId != left.profileId }
                .take(ROSTER_CORNERS)
            // A lone named user with no other named participant is not enough for a roster.
            if (right.isEmpty()) return null
            return ConversationRoster(left, right)
        }

    /** Пара участников для direct-строки, пользователь первым; пусто, если зритель сам входит в пару. */
    fun directPairFor(viewerProfileId: Int?): List<ConversationRowParticipant> {
        if (kind != ConversationKind.DIRECT) return emptyList()
        // Exactly two participants are required; a direct row with one or three shows the stored
        // title.
        if (participants.size != 2) return emptyList()
        if (participants.any { it.name.isBlank() }) return emptyList()
        // When the viewer is the user in the pair, an empty list makes the title fall back to the
        // stored title.
        if (viewerProfileId != null && participants.any { it.isUser && it.profileId == viewerProfileId }) {
            return emptyList()
        }
        // True sorts before false when descending, so the user comes first: user "Anna" with
        // companion "Bot" joins as "Anna — Bot".
        return participants.sortedByDescending { it.isUser }
    }

    fun displayTitleFor(viewerProfileId: Int?): String =
        directPairFor(viewerProfileId).takeIf { it.isNotEmpty() }
            ?.joinToString(TITLE_SEPARATOR) { it.name }
            ?: title

    /**
     * Blank text, including whitespace only, shows the placeholder instead.
     */
    val lastMessagePreview: String
        get() = lastMessageText.ifBlank { EMPTY_CONVERSATION_TEXT }

    private companion object {
        const val TITLE_SEPARATOR = " — "
        const val EMPTY_CONVERSATION_TEXT = "Сообщений пока нет"
        const val ROSTER_CORNERS = 4
    }
}
