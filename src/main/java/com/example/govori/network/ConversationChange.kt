/*
 * Holds a conversation record in which only id is required; every other field may be absent and
 * defaults to null.
 */
package com.example.govori.network

data class ConversationChange(
    val id: Int,
    val group_id: Int? = null,
    val kind: String? = null,
    val identity_key: String? = null,
    val created_by_id: Int? = null,
    val last_message_at: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val deleted_at: String? = null
)
