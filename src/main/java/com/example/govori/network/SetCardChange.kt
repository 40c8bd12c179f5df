/*
 * Pairs set_id with card_id; all other fields are nullable, and used_at is a Long while the other
 * timestamps are strings.
 */
package com.example.govori.network

data class SetCardChange(
    val set_id: Int,
    val card_id: Int,
    val unavailable_now: Boolean?,
    val order: Int?,
    val boost: Int? = null,
    val used_counter: Int? = null,
    val used_at: Long? = null,
    val created_at: String?,
    val updated_at: String?,
    val deleted_at: String?,
    val sync_version: Int? = null
)
