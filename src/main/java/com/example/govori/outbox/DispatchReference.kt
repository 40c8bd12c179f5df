/*
 * Adapts OutboxDispatcher.dispatch into the suspend function value that OutboxFlushEngine takes as
 * dispatch.
 */
package com.example.govori.outbox

import com.example.govori.data.OutboxEventEntity

internal class DispatchReference(private val owner: OutboxDispatcher) :
    suspend (OutboxEventEntity) -> Boolean {
    override suspend fun invoke(entity: OutboxEventEntity): Boolean = owner.dispatch(entity)
}
