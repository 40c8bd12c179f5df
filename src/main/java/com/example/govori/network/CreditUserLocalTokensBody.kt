/*
 * Credits local tokens to the current user, with the same checks and error-message fallback as the
 * group version. On success the billing status is cached as JSON before getUserBillingEvents(20)
 * is attempted.
 */
package com.example.govori.network

internal suspend fun SyncService.creditUserLocalTokensBody(
    tokens: Int
): Result<CreditLocalTokensResponse> {
    if (tokens < 0) return Result.failure(Exception("Tokens must be non-negative"))

    return try {
        val response = createApiService().creditUserLocalTokens(CreditLocalTokensRequest(tokens))
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            val message = response.errorBody()?.string()
                ?: response.message()?.takeIf { it.isNotBlank() }
                ?: "Failed to credit local tokens"
            return Result.failure(Exception(message))
        }
        prefsManager.userBillingStatusCacheJson = cacheGson.toJson(body.toUserBillingStatusResponse())
        // Refreshing billing events is best effort; failures do not affect the result.
        runCatching { getUserBillingEvents(20) }
        Result.success(body)
    } catch (e: Exception) {
        // An exception from the request or the cache write becomes a failed Result.
        Result.failure(e)
    }
}
