package com.example.govori.network

// Синхр.

// Запрос (Pull)
data class SyncPullRequest(
    val last_sync_timestamp: String?,
    val group_id: Int? = null,
    val scope: String,
)
