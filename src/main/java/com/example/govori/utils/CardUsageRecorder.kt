/*
 * Records one card use: bumps the card's usage with a seconds timestamp, also bumps the per-set
 * counter when a set is active, then enqueues the usage with the outbox.
 */
package com.example.govori.utils

import com.example.govori.data.CardDao
import com.example.govori.data.SetDao
import com.example.govori.outbox.OutboxDispatcher

suspend fun recordCardUsage(
    cardDao: CardDao,
    setDao: SetDao,
    outbox: OutboxDispatcher,
    cardId: Int,
    activeSetId: Int?,
    usedAt: Long = CardUsageTime.nowSeconds()
) {
    cardDao.incrementUsage(cardId, usedAt)
    activeSetId?.let { setId ->
        setDao.incrementCardUsage(setId, cardId, usedAt)
    }
    outbox.enqueueCardUsage(cardId = cardId, setId = activeSetId)
}
