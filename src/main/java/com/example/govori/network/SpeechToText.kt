/*
 * Uploads an audio file as the multipart field "audio", typed audio/mp4, and returns the
 * recognised text. A non-2xx answer or blank text becomes a failure carrying the server's message,
 * and thrown exceptions become failures.
 */
package com.example.govori.network

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun SyncService.speechToText(audio: File): Result<String> = withContext(Dispatchers.IO) {
    try {
        val part = MultipartBody.Part.createFormData(
            name = "audio",
            filename = audio.name,
            body = audio.asRequestBody("audio/mp4".toMediaType())
        )
        val response = createApiService().speechToText(part)
        // Trimmed, so text of only whitespace counts as empty and fails.
        val text = response.body()?.text?.trim()
        if (response.isSuccessful && !text.isNullOrEmpty()) {
            Result.success(text)
        } else {
            Result.failure(Exception(serverMessage(response, "Не удалось распознать речь")))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
