/*
 * Holds a set's required name plus optional settings, card and category id lists and group id,
 * each defaulting to null.
 */
package com.example.govori.network

data class SetUpsertRequest(
    val name: String,
    val sort_order: Int? = null,
    val show_disabled_cards: Boolean? = null,
    val cards_in_folders: Boolean? = null,
    val click_card_behavior: String? = null,
    val card_ids: List<Int>? = null,
    val category_ids: List<Int>? = null,
    val group_id: Int? = null
)
