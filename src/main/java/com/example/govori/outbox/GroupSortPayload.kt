/*
 * Serializable sort change for one local item, where omitted set, category, order or boost fields
 * decode as null.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class GroupSortPayload(
    val itemType: String,
    val localItemId: Int,
    val localSetId: Int? = null,
    val localCategoryId: Int? = null,
    val order: Int? = null,
    val boost: Int? = null
)
