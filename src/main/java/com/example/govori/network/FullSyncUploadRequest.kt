/*
 * Wraps one payload with a required upload_id; group_id defaults to null.
 */
package com.example.govori.network

data class FullSyncUploadRequest(
    val payload: FullSyncUploadPayload,
    val group_id: Int? = null,
    val upload_id: String
)
