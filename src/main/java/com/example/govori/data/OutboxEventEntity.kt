package com.example.govori.data

/**
 * One queued change waiting to be sent to the server (table outbox_events). payload is the JSON of
 * the event's payload class in the outbox package; attempts, lastError and nextAttemptAt carry the
 * retry state.
 */
data class OutboxEventEntity(
    val id: Long = 0,
    val groupId: Int,
    val type: String,
    val payload: String,
    val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0,
    val lastError: String? = null,
    val nextAttemptAt: Long = createdAt,
)
