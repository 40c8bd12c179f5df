/*
 * Picks how a remote record is applied locally from the local row's existence, both sync versions,
 * both deletion flags and any pending local change; it keeps no state.
 */
package com.example.govori.network

object SyncConflictResolver {
    fun resolve(
        localExists: Boolean,
        localSyncVersion: Int,
        localDeleted: Boolean,
        localHasPendingChange: Boolean,
        remoteSyncVersion: Int,
        remoteDeleted: Boolean
    ): RemoteApplyAction {
        // A missing local row is always inserted, and the remote deleted flag is kept.
        if (!localExists) {
            return if (remoteDeleted) RemoteApplyAction.INSERT_AS_DELETED else RemoteApplyAction.INSERT
        }

        // A newer remote version always wins
        if (remoteSyncVersion > localSyncVersion) {
            return when {
                remoteDeleted && !localDeleted -> RemoteApplyAction.APPLY_TOMBSTONE
                !remoteDeleted && localDeleted -> RemoteApplyAction.RESTORE
                else -> RemoteApplyAction.UPDATE
            }
        }

        // An equal remote version wins only when there is no unsynced local change
        if (remoteSyncVersion >= localSyncVersion && !localHasPendingChange) {
            // Reached only with equal versions, since a higher remote version already returned;
            // local 3, remote 3, no pending change gives UPDATE.
            return when {
                remoteDeleted && !localDeleted -> RemoteApplyAction.APPLY_TOMBSTONE
                !remoteDeleted && localDeleted -> RemoteApplyAction.RESTORE
                else -> RemoteApplyAction.UPDATE
            }
        }

        // An older remote version, or an equal one while a local change is pending, leaves the
        // local row as is.
        return RemoteApplyAction.SKIP
    }
}
