/*
 * Asks the backend to turn words into a sentence, but only after a billing session check. A quota
 * rejection becomes a successful fallback result whose text is the words joined by spaces. Other
 * errors become failures, and a real generation refreshes the local usage ledger.
 */
package com.example.govori.network

import com.example.govori.api.dto.SentenceResponse
import com.example.govori.api.dto.WordsRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SyncService.generateSentence(words: List<String>): Result<SentenceResponse> = withContext(Dispatchers.IO) {
    val fallbackSentence = words.joinToString(" ")
    try {
        // Phrase generation requires a backend billing session.
        if (!hasBackendBillingSession()) {
            return@withContext anonymousBackendBillingFailure("Phrase generation")
        }

        val response = createApiService().generateWords(
            WordsRequest(
                words = words,
                group_id = phraseGenerationGroupId()
            )
        )
        val body = response.body()
        // A 2xx reply with blank effectiveText is treated as an error, so the error body is still
        // inspected.
        if (!response.isSuccessful || body == null || body.effectiveText.isBlank()) {
            val errorBody = response.errorBody()?.string()
            val errorResponse = errorBody?.let {
                // An error body that is not SentenceResponse JSON is ignored, not thrown.
                runCatching { cacheGson.fromJson(it, SentenceResponse::class.java) }.getOrNull()
            }
            // HTTP 402 alone still counts as quota exhaustion; the status then defaults to
            // quota_exceeded.
            if (response.code() == 402 || errorResponse?.status == "quota_exceeded") {
                return@withContext Result.success(
                    SentenceResponse(
                        text = fallbackSentence,
                        fallback = true,
                        status = errorResponse?.status ?: "quota_exceeded",
                        message = errorResponse?.message
                    )
                )
            }
            // The server's message is preferred, then the HTTP reason phrase, then fixed text.
            return@withContext Result.failure(
                Exception(
                    errorResponse?.message
                        ?: response.message().ifBlank { "Phrase generation failed" }
                )
            )
        }

        if (!body.isFallbackResponse) {
            // A real generation used quota, so refresh the local usage ledger.
            refreshBillingUsageLedger()
        }
        Result.success(body)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
