/*
 * Makes the DAO's getAllCards usable as an Int-to-flow function through interface delegation.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.Flow

internal class AllCardsFunction(dao: CardDao) :
    (Int) -> Flow<List<CardEntity>> by dao::getAllCards
