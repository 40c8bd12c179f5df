package com.example.govori.network

// --- Модели для Push части синхронизации ---

data class SyncPushRequest(
    val changes: SyncPushChanges,
    val group_id: Int? = null,
    val client_id: String? = null,
)
