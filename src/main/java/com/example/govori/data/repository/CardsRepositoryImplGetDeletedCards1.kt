package com.example.govori.data.repository

import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.Flow
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to CardDao.getDeletedCards; the receiver must be a CardDao or invoke fails the
 * cast.
 */
internal class CardsRepositoryImplGetDeletedCards1(receiver: Any) : Function1<Int, Flow<List<CardEntity>>>, FunctionReferenceImpl(1, receiver, CardDao::class.java, "getDeletedCards", "getDeletedCards(I)Lkotlinx/coroutines/flow/Flow;", 0) {
    override fun invoke(p0: Int): Flow<List<CardEntity>> {
        return (this.receiver as CardDao).getDeletedCards(p0)
    }
}
