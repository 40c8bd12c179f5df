package com.example.govori.network

/**
 * Every field has a default, so a missing key yields zero id, no unread messages, posting allowed
 * and null for the rest.
 */
data class ConversationDto(
    val id: Int = 0,
    val group_id: Int? = null,
    val kind: String? = null,
    val title: String? = null,
    val can_post: Boolean = true,
    val avatar_url: String? = null,
    val participants: List<ConversationParticipantDto>? = null,
    val unread_count: Int = 0,
    val last_message_at: String? = null,
    val last_message: ConversationLastMessageDto? = null,
    // Айди профилей, которые пользователь может модерировать в этом диалоге; может быть null.
    val can_moderate_profile_ids: List<Int>? = null
)
