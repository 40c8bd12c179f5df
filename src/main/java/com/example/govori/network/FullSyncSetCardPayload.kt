/*
 * Pairs one card with one set for full sync, and only the two local ids are required.
 */
package com.example.govori.network

data class FullSyncSetCardPayload(
    val set_local_id: Int,
    val set_backend_id: Int? = null,
    val card_local_id: Int,
    val card_backend_id: Int? = null,
    val unavailable_now: Boolean = false,
    val order: Int? = null,
    val boost: Int? = null,
    val used_counter: Int = 0,
    val used_at: Long? = null
)
