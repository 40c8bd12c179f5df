/*
 * Deletes a server-backed group on the backend from the IO dispatcher and returns a Result instead
 * of throwing. Ids that GroupIds does not mark as server-backed, and callers who are not signed
 * in, are rejected before any request is made.
 */
package com.example.govori.network

import com.example.govori.data.GroupIds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SyncService.deleteServerGroup(groupId: Int): Result<Unit> = withContext(Dispatchers.IO) {
    if (!GroupIds.isServerBacked(groupId)) {
        return@withContext Result.failure(Exception("Not a server group: $groupId"))
    }
    if (!prefsManager.isLoggedIn()) {
        return@withContext Result.failure(Exception("Sign in required"))
    }

    try {
        val response = createApiService().deleteServerGroup(groupId)
        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            // Only the HTTP status code is reported; the error body is not read.
            Result.failure(Exception("Delete group failed: ${response.code()}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
