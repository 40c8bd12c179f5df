/*
 * Downloads an image with the service's OkHttp client and writes its bytes into the app's private
 * files directory, returning the saved file's absolute path. A non-2xx response, a missing body or
 * any exception all yield null.
 */
package com.example.govori.network

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

suspend fun SyncService.downloadImageToFile(
    imageUrl: String,
    fileName: String
): String? = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder().url(imageUrl).build()
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            null
        } else {
            val imageBytes = response.body?.bytes()
            if (imageBytes == null) {
                null
            } else {
                // The extension comes from a substring anywhere in the URL. So "a.png?x=1" gives
                // png, and a URL with neither marker falls back to jpg.
                val extension = when {
                    imageUrl.lowercase().contains(".png") -> "png"
                    imageUrl.lowercase().contains(".webp") -> "webp"
                    else -> "jpg"
                }
                // A file with the same name and extension is overwritten.
                val imageFile = File(context.filesDir, "$fileName.$extension")
                FileOutputStream(imageFile).use { output ->
                    output.write(imageBytes)
                }
                imageFile.absolutePath
            }
        }
    } catch (e: Exception) {
        null
    }
}
