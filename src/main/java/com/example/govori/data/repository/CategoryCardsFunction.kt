/*
 * Delegates its Int-to-flow invocation to the DAO's getAllCards, passing the argument unchanged.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.Flow

internal class CategoryCardsFunction(dao: CardDao) :
    (Int) -> Flow<List<CardEntity>> by dao::getAllCards
