package com.example.govori.network

// Ответ (Pull)
data class SyncPullResponse(
    val success: Boolean,
    val data: SyncPullData? = null,
    val error: String? = null,
)
