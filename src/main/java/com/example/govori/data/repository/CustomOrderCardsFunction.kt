/*
 * Exposes the DAO's getAllCards as an Int-to-flow function via interface delegation.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.Flow

internal class CustomOrderCardsFunction(dao: CardDao) :
    (Int) -> Flow<List<CardEntity>> by dao::getAllCards
