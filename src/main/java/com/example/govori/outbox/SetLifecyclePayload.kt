/*
 * Serializable payload holding a local set id, an optional backend id (default null) and a sync
 * version (default 1).
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class SetLifecyclePayload(
    val localSetId: Int,
    val backendId: Int? = null,
    val syncVersion: Int = 1,
)
