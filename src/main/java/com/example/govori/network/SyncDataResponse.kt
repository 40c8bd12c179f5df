/*
 * Wraps a sync reply as a success flag plus optional data or error.
 */
package com.example.govori.network

data class SyncDataResponse(
    val success: Boolean,
    val data: SyncData? = null,
    val error: String? = null
)
