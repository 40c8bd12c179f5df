package com.example.govori.network

/** Дія застосування віддаленого запису до локальних даних. */
enum class RemoteApplyAction {
    INSERT,
    INSERT_AS_DELETED,
    UPDATE,
    APPLY_TOMBSTONE,
    RESTORE,
    /**
     * SKIP leaves local data unchanged for the remote record.
     */
    SKIP
}
