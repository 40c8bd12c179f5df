/*
 * Carries a category's name, ordering, parent, group and styling as one immutable value.
 */
package com.example.govori.network

/**
 * Unlike the nullable ordering and parent fields, the styling fields are never null: they default
 * to empty strings, and border defaults to 0.
 */
data class CategoryUpsertRequest(
    val name: String,
    val sort_order: Int? = null,
    val boost: Int? = null,
    val parent_id: Int? = null,
    val group_id: Int? = null,
    val bg: String = "",
    val bg_class: String = "",
    val text_color: String = "",
    val text_class: String = "",
    val border: Int = 0
)
