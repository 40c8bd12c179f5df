/*
 * Exposes a CardDao as a function from group id to an entity stream; invoking it just delegates to
 * getDeletedCards for that id.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.Flow

/**
 * Bound reference to CardDao.getDeletedCards.
 */
internal class CardsRepositoryImplGetDeletedCards1(private val receiver: CardDao) : Function1<Int, Flow<List<CardEntity>>> {
    override fun invoke(groupId: Int): Flow<List<CardEntity>> {
        return receiver.getDeletedCards(groupId)
    }
}
