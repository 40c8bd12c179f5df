package com.example.govori.data.repository

import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.Flow

/**
 * Bound reference to CardDao.getDeletedCards; the receiver must be a CardDao or invoke fails the
 * cast.
 */
internal class CardsRepositoryImplGetDeletedCards1(private val receiver: Any) : Function1<Int, Flow<List<CardEntity>>> {
    override fun invoke(p0: Int): Flow<List<CardEntity>> {
        return (this.receiver as CardDao).getDeletedCards(p0)
    }
}
