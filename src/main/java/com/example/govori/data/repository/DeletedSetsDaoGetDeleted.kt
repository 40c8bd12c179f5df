/*
 * Wraps SetDao.getDeleted as an (Int) -> Flow function and forwards the group id to it unchanged.
 */
package com.example.govori.data.repository

import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity
import kotlinx.coroutines.flow.Flow

internal class DeletedSetsDaoGetDeleted(
    private val receiver: SetDao,
) : (Int) -> Flow<List<SetEntity>> {
    override fun invoke(groupId: Int): Flow<List<SetEntity>> =
        receiver.getDeleted(groupId)
}
