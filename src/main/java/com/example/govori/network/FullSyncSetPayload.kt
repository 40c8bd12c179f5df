/*
 * Describes one set for full sync, where only local_id and name are required and both category id
 * lists default to empty.
 */
package com.example.govori.network

data class FullSyncSetPayload(
    val local_id: Int,
    val backend_id: Int? = null,
    val name: String,
    val sort_order: Int? = null,
    val show_disabled_cards: Boolean? = null,
    val cards_in_folders: Boolean? = null,
    val click_card_behavior: String? = null,
    val category_local_ids: List<Int> = emptyList(),
    val category_backend_ids: List<Int> = emptyList()
)
