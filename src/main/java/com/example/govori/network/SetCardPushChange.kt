/*
 * Holds one operation on a set_id/card_id pair; SetCardPushChangeSerializer leaves its null
 * optional fields out of the JSON.
 */
package com.example.govori.network

data class SetCardPushChange(
    val operation: String,
    val set_id: Int,
    val card_id: Int,
    val unavailable_now: Boolean? = null,
    val order: Int? = null,
    val boost: Int? = null,
    val used_counter: Int? = null,
    val used_at: Long? = null,
    val sync_version: Int? = null
)
