/*
 * Fetches billing status for a group. The currently active billing group goes through
 * requestFreshGroupBillingStatus, and any other group is fetched straight from the API.
 */
package com.example.govori.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SyncService.getGroupBillingStatus(groupId: Int): Result<UserBillingStatusResponse> =
    withContext(Dispatchers.IO) {
        val activeGroupId = activeBillingGroupId()
        // When no billing group is active, every id takes the direct request.
        if (activeGroupId != null && groupId == activeGroupId) {
            return@withContext requestFreshGroupBillingStatus(groupId)
        }

        try {
            val response = createApiService().getGroupBillingStatus(groupId)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                // The raw error body text becomes the exception message when present.
                Result.failure(Exception(response.errorBody()?.string() ?: "Failed to get group billing status"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
