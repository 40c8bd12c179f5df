package com.example.govori.data.repository

import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.Flow

/**
 * Bound reference to CardDao.getAllCards; a receiver that is not a CardDao fails the cast in
 * invoke.
 */
internal class CardsRepositoryImplGetCardsByUsageCount1(private val receiver: Any) : Function1<Int, Flow<List<CardEntity>>> {
    override fun invoke(p0: Int): Flow<List<CardEntity>> {
        return (this.receiver as CardDao).getAllCards(p0)
    }
}
