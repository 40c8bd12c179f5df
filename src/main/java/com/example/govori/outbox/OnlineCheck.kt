/*
 * Exposes OutboxDispatcher.isOnline as a () -> Boolean for OutboxFlushEngine's isOnline.
 */
package com.example.govori.outbox

internal class OnlineCheck(private val owner: OutboxDispatcher) : Function0<Boolean> {
    override fun invoke(): Boolean = owner.isOnline()
}
