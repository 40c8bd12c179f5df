package com.example.govori.network

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Voice is trimmed and lowercased but text is only trimmed, so text casing changes the key; the
 * result is a 64-char hex SHA-256.
 */
fun audioCacheKey(text: String, voice: String): String {
    val key = "${voice.trim().lowercase()}::${text.trim()}"
    val bytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}

/**
 * Returns false when the source yields no bytes; rethrows any exception after removing the partial
 * file.
 */
fun writeAudioCacheStreamToFileInternal(
    source: InputStream,
    totalBytes: Long,
    file: File,
    onDownloadProgress: ((AudioDownloadProgress) -> Unit)? = null,
): Boolean {
    file.parentFile?.mkdirs()
    // Download into a temporary file first, then move it into place.
    val partFile = File(file.parentFile, "${file.name}.part")
    // Reports zero progress before the first read so listeners start at 0 of totalBytes.
    onDownloadProgress?.invoke(AudioDownloadProgress(downloadedBytes = 0L, totalBytes = totalBytes))
    try {
        var copiedBytes = 0L
        source.use { input ->
            partFile.outputStream().use { output ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    copiedBytes += read
                    onDownloadProgress?.invoke(
                        AudioDownloadProgress(
                            downloadedBytes = copiedBytes,
                            totalBytes = totalBytes,
                        ),
                    )
                }
            }
        }
        // An empty download is discarded and leaves any existing cached file untouched.
        if (copiedBytes <= 0L) {
            partFile.delete()
            return false
        }

        // The old file is deleted first because renameTo may fail when the target exists.
        if (file.exists()) file.delete()
        // Falls back to copying when renaming fails, for example across file systems.
        if (!partFile.renameTo(file)) {
            partFile.copyTo(file, overwrite = true)
            partFile.delete()
        }
        return file.length() > 0L
    } catch (e: Exception) {
        partFile.delete()
        throw e
    }
}

private const val AUDIO_CACHE_DIR_NAME = "audio_cache"
private const val AUDIO_CACHE_METADATA_FILE = "metadata.json"
private const val RECEIPT_STATUS_READ = "read"
