/*
 * Exposes the DAO's getAllCards query for a given id as a DAO extension.
 */
package com.example.govori.viewmodel

import com.example.govori.data.CardDao

internal fun CardDao.cardsByIdFlow(id: Int) = getAllCards(id)
