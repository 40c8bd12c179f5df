/*
 * Wraps one Ktor HTTP client for the backend: sentence generation from words, photo search, and
 * ARASAAC keyword and pictogram lookup. All requests share the client's timeouts and lenient JSON
 * decoding. Each request method returns null on failure instead of throwing, and the ARASAAC
 * search also lets cancellation through. Sentence and photo calls build on the build-time server
 * URL, while ARASAAC calls take their base URL as an argument. Call close once no more requests
 * are needed.
 */
package com.example.govori.api

import android.util.Log
import com.example.govori.BuildConfig
import com.example.govori.api.dto.ArasaacKeywordsResponse
import com.example.govori.api.dto.ArasaacPictogram
import com.example.govori.api.dto.ArasaacSearchResponse
import com.example.govori.api.dto.SentenceResponse
import com.example.govori.api.dto.UnsplashResponse
import com.example.govori.api.dto.WordsRequest
import com.example.govori.api.dto.YandexImageDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class ApiService {
    private val client = HttpClient(CIO) {
        // A connect attempt gives up after 10 s, and a request gives up after 20 s in total or
        // after 20 s with no data on the socket.
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000   // общий таймаут запроса
            connectTimeoutMillis = 10_000   // таймаут соединения
            socketTimeoutMillis  = 20_000   // таймаут между пакетами
        }

        install(ContentNegotiation) {
            json(
                Json {
                    // Fields the server adds beyond the DTOs are skipped instead of failing
                    // decoding; prettyPrint only shapes JSON this client encodes, such as the
                    // WordsRequest body.
                    ignoreUnknownKeys = true
                    prettyPrint = true
                }
            )
        }
    }

    suspend fun generateSentence(words: List<String>): SentenceResponse? {
        Log.d("ApiService", "generateSentence called with words: $words")
        return try {
            println(words)
            client.post("${BuildConfig.SYNC_SERVER_BASE_URL}api/words") {
                contentType(ContentType.Application.Json)
                setBody(WordsRequest(words))
            }.body()
        } catch (e: Exception) {
            // Network, HTTP and decoding errors all end here, so a null result does not tell the
            // caller which one happened.
            Log.e("ApiService", "Error in generateSentence", e)
            null
        }
    }

    suspend fun searchUnsplashPhotos(query: String, page: Int): UnsplashResponse? {
        return try {
            client.get("${BuildConfig.SYNC_SERVER_BASE_URL}api/photos") {
                parameter("text", query)
                // The page number goes to the server unchanged, so page numbering follows whatever
                // the server expects.
                parameter("page", page)
            }.body()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun getArasaacKeywords(backendBaseUrl: String): ArasaacKeywordsResponse? {
        return try {
            val base = backendBaseUrl.trimEnd(*charArrayOf())
            client.get("$base/api/arasaac/keywords") {
                parameter("lang", "")
            }.body()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun searchArasaacPictograms(
        query: String,
        backendBaseUrl: String,
        page: Int = 1,
        limit: Int = 12
    ): List<ArasaacPictogram>? {
        return try {
            val base = backendBaseUrl.trimEnd(*charArrayOf())
            val resp = client.get("$base/api/arasaac/search") {
                parameter("lang", "")
                parameter("keyword", query)
                parameter("page", page)
                parameter("limit", limit)
            }.body<ArasaacSearchResponse>()
            // Only the results list is returned to the caller; the wrapping response object is
            // dropped here.
            resp.results
        } catch (e: CancellationException) {
            // Never swallow cancellation.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun searchYandexPhotos(query: String, page: Int): List<YandexImageDto>? {
        return try {
            client.get("${BuildConfig.SYNC_SERVER_BASE_URL}api/photos/yandex") {
                parameter("text", query)
                parameter("page", page)
            }.body<List<YandexImageDto>?>()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Releases the client's resources; the client belongs to this instance and is not recreated
     * afterwards.
     */
    fun close() {
        client.close()
    }
}
