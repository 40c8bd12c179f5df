/*
 * Serializable batch of group sort items, optionally scoped to a local set or category.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class GroupSortBatchPayload(
    val items: List<GroupSortBatchItemPayload>,
    val localSetId: Int? = null,
    val localCategoryId: Int? = null,
)
