/*
 * Kotlinx-serializable payload that refers to a category only by its local integer id.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class CategoryRefPayload(
    val localCategoryId: Int
)
