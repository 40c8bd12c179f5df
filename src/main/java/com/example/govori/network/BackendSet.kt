/*
 * Holds one set record, linking cards and categories through id lists that default to empty.
 */
package com.example.govori.network

/**
 * Only id, name and created_at must be passed; created_at may be null.
 */
data class BackendSet(
    val id: Int,
    val name: String,
    val sort_order: Int? = null,
    val card_ids: List<Int> = emptyList(),
    val category_ids: List<Int> = emptyList(),
    val created_at: String?,
    val updated_at: String? = null,
    val deleted_at: String? = null,
    val sync_version: Int? = null,
    val show_disabled_cards: Boolean? = null,
    val cards_in_folders: Boolean? = null,
    val click_card_behavior: String? = null
)
