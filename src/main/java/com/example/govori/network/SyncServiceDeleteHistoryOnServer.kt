package com.example.govori.network

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes one history entry by pushing a single "delete" change through the regular sync push;
 * text is empty because only backendId identifies the entry.
 */
suspend fun SyncService.deleteHistoryOnServer(backendId: Int): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val request = SyncPushRequest(
            changes = SyncPushChanges(
                history = listOf(
                    HistoryPushChange(
                        operation = "delete",
                        id = backendId,
                        text = ""
                    )
                )
            ),
            group_id = prefsManager.groupId
        )
        val response = pushSyncChanges(createApiService(), request)
        val body = response.body()
        // A 2xx response is not enough: the body must also report success, otherwise the server's
        // error text is surfaced.
        if (response.isSuccessful && body?.success == true) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(body?.error ?: "History delete failed"))
        }
    } catch (e: Exception) {
        Log.e("SyncService", "Failed to delete communicator history", e)
        Result.failure(e)
    }
}
