/*
 * Credits local tokens to a group and caches the outcome. A negative token count or a null group
 * ID fails before the API is called. On success it stores the group ID and the billing status
 * JSON, then caches the returned events.
 */
package com.example.govori.network

internal suspend fun SyncService.creditGroupLocalTokensBody(
    groupId: Int?,
    tokens: Int
): Result<CreditLocalTokensResponse> {
    if (tokens < 0) return Result.failure(Exception("Tokens must be non-negative"))
    val gid = groupId ?: return Result.failure(Exception("Group ID not found. Please log in again."))

    return try {
        val response = createApiService().creditGroupLocalTokens(
            gid,
            CreditLocalTokensRequest(tokens)
        )
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            // The HTTP status message is used only when there is no error body and the message is
            // non-blank.
            val message = response.errorBody()?.string()
                ?: response.message()?.takeIf { it.isNotBlank() }
                ?: "Failed to credit group local tokens"
            return Result.failure(Exception(message))
        }
        prefsManager.groupBillingStatusCacheGroupId = gid
        prefsManager.groupBillingStatusCacheJson = cacheGson.toJson(body.toUserBillingStatusResponse())
        cacheBillingUsageEvents(body.events)
        Result.success(body)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
