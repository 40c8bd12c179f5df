/*
 * Upload result: report, mappings and error all default to null.
 */
package com.example.govori.network

data class FullSyncUploadResponse(
    val success: Boolean,
    val report: FullSyncReport? = null,
    val mappings: FullSyncMappings? = null,
    val error: String? = null
)
