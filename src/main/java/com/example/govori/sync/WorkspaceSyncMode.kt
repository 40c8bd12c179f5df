package com.example.govori.sync

/** Whether the workspace stays local or syncs with the server. */
enum class WorkspaceSyncMode {
    /**
     * Sync actions never run in this mode.
     */
    LOCAL_ONLY,
    SERVER
}
