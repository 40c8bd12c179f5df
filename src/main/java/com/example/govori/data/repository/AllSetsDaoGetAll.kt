/*
 * Wraps SetDao.getAll as an (Int) -> Flow function and passes the group id straight through.
 */
package com.example.govori.data.repository

import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity
import kotlinx.coroutines.flow.Flow

internal class AllSetsDaoGetAll(
    private val receiver: SetDao,
) : (Int) -> Flow<List<SetEntity>> {
    override fun invoke(groupId: Int): Flow<List<SetEntity>> =
        receiver.getAll(groupId)
}
