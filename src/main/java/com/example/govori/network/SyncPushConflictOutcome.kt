/*
 * Classification result for push conflicts: none, one version rebase per conflict in the same
 * order, or the original conflicts unchanged.
 */
package com.example.govori.network

sealed class SyncPushConflictOutcome {
    object Clean : SyncPushConflictOutcome()
    data class Rebase(val rebases: List<SyncVersionRebase>) : SyncPushConflictOutcome()
    data class Unresolved(val conflicts: List<SyncConflict>) : SyncPushConflictOutcome()
}
