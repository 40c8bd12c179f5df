/*
 * Describes one category change, tagged by an operation string; every other field is nullable and
 * defaults to null, so a caller sets only what applies.
 */
package com.example.govori.network

data class CategoryPushChange(
    val operation: String,
    val id: Int? = null,
    val name: String? = null,
    val local_id: Int? = null,
    val parent_id: Int? = null,
    val set_ids: List<Int>? = null,
    val sort_order: Int? = null,
    val boost: Int? = null,
    val sync_version: Int? = null
)
