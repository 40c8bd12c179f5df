/*
 * Kotlinx-serializable batch entry with item type, local id and order; boost defaults to null when
 * absent.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class GroupSortBatchItemPayload(
    val itemType: String,
    val localItemId: Int,
    val order: Int,
    val boost: Int? = null
)
