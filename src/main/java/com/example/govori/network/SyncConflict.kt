/*
 * Describes one reported sync conflict; every field is nullable and defaults to null, so any may
 * be absent.
 */
package com.example.govori.network

data class SyncConflict(
    val type: String? = null,
    val id: Int? = null,
    val set_id: Int? = null,
    val card_id: Int? = null,
    val category_id: Int? = null,
    val conflict: String? = null,
    val server_version: Int? = null,
    val client_version: Int? = null
)
