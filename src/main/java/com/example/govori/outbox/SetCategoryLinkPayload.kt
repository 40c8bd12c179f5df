/*
 * Serializable link between a set and a category, by their local integer ids.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class SetCategoryLinkPayload(
    val localSetId: Int,
    val localCategoryId: Int
)
