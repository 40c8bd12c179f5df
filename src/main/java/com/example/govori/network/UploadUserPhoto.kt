/*
 * Uploads a photo for a user as the multipart field "photo", typing it by file extension. It
 * returns the photo URL, made absolute against the server; a non-2xx answer or a missing URL
 * becomes a failure with the server's message.
 */
package com.example.govori.network

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun SyncService.uploadUserPhoto(photo: File, userId: Int): Result<String> = withContext(Dispatchers.IO) {
    try {
        val part = MultipartBody.Part.createFormData(
            name = "photo",
            filename = photo.name,
            body = photo.asRequestBody(guessImageMediaType(photo.name))
        )
        val response = createApiService().uploadUserPhoto(userId, part)
        // The returned path is made absolute against the configured server unless it is already a
        // full URL or a device path.
        val path = response.body()?.photo_url?.let { resolveMediaUrl(it) }
        if (response.isSuccessful && !path.isNullOrBlank()) {
            Result.success(path)
        } else {
            Result.failure(Exception(serverMessage(response, "Не удалось загрузить фото")))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
