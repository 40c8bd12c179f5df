/*
 * Forwards each (downloaded, total) callback to SyncService.publishDownloadProgress.
 */
package com.example.govori.network

internal class DownloadProgressListener(private val service: SyncService) : (Long, Long) -> Unit {
    override fun invoke(downloaded: Long, total: Long) {
        service.publishDownloadProgress(downloaded, total)
    }
}
