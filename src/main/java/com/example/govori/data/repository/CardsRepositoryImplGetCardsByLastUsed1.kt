package com.example.govori.data.repository

import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.Flow

/**
 * Bound function reference to CardDao.getAllCards; the receiver passed in must be a CardDao, or
 * invoke fails with a cast error.
 */
internal class CardsRepositoryImplGetCardsByLastUsed1(private val receiver: Any) : Function1<Int, Flow<List<CardEntity>>> {
    override fun invoke(p0: Int): Flow<List<CardEntity>> {
        return (this.receiver as CardDao).getAllCards(p0)
    }
}
