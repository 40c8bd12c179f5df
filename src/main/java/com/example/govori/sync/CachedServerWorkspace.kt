package com.example.govori.sync

/** Local cache entry describing a server workspace. */
data class CachedServerWorkspace(
    val userId: Int,
    val groupId: Int,
    val host: String,
    val displayName: String? = null,
    val role: String? = null,
    val ownership: String? = null,
    val lastOpenedAt: String? = null,
    val hasLocalSnapshot: Boolean = false,
    val lastSyncTimestamp: String? = null,
    val subscribeUntil: Long? = null,
    val isDeviceMirror: Boolean = false
)
