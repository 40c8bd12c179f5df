/*
 * Adapts a SetDao into an (Int) -> Flow function that forwards the group id to getAll unchanged.
 */
package com.example.govori.data.repository

import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity
import kotlinx.coroutines.flow.Flow

internal class ActiveSetDaoGetAll(
    private val receiver: SetDao,
) : (Int) -> Flow<List<SetEntity>> {
    override fun invoke(groupId: Int): Flow<List<SetEntity>> =
        receiver.getAll(groupId)
}
