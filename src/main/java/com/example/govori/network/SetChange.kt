/*
 * Carries one set: required id and name, plus optional ordering, card and category ids, display
 * flags, timestamps and version.
 */
package com.example.govori.network

data class SetChange(
    val id: Int,
    val name: String,
    val sort_order: Int? = null,
    val card_ids: List<Int>?,
    val category_ids: List<Int>?,
    val show_disabled_cards: Boolean? = null,
    val cards_in_folders: Boolean? = null,
    val click_card_behavior: String? = null,
    val created_at: String?,
    val updated_at: String?,
    val deleted_at: String?,
    val sync_version: Int? = null
)
