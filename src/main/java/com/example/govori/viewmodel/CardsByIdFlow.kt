package com.example.govori.viewmodel

import com.example.govori.data.CardDao

/**
 * Thin wrapper: the id is passed straight through to getAllCards.
 */
private fun CardDao.cardsByIdFlow(id: Int) = getAllCards(id)
