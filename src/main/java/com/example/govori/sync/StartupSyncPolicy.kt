/*
 * Picks the automatic sync action at startup. actionFor returns NONE when offline or when
 * canRunServerWorkspaceSync rejects the session. Otherwise it returns a full download when there
 * is no previous sync timestamp, and an incremental pull when there is one.
 * canRunServerWorkspaceSync requires login, SERVER mode, matching selected workspace ids and an
 * active plan. Every check uses epoch seconds, defaulting to the current clock.
 */
package com.example.govori.sync

/** Decides which automatic sync action, if any, runs at application startup. */
object StartupSyncPolicy {

    fun actionFor(
        isLoggedIn: Boolean,
        workspaceMode: WorkspaceSyncMode,
        lastSyncTimestamp: String?,
        currentUserId: Int? = null,
        currentGroupId: Int? = null,
        selectedWorkspaceUserId: Int? = null,
        selectedWorkspaceGroupId: Int? = null,
        planActiveUntilSeconds: Long? = null,
        nowSeconds: Long = System.currentTimeMillis() / 1000,
        isOnline: Boolean = true
    ): StartupSyncAction {
        if (!isOnline) return StartupSyncAction.NONE
        if (!canRunServerWorkspaceSync(
                isLoggedIn = isLoggedIn,
                workspaceMode = workspaceMode,
                currentUserId = currentUserId,
                currentGroupId = currentGroupId,
                selectedWorkspaceUserId = selectedWorkspaceUserId,
                selectedWorkspaceGroupId = selectedWorkspaceGroupId,
                planActiveUntilSeconds = planActiveUntilSeconds,
                nowSeconds = nowSeconds
            )
        ) {
            return StartupSyncAction.NONE
        }
        return if (lastSyncTimestamp == null) StartupSyncAction.FULL_DOWNLOAD
        else StartupSyncAction.INCREMENTAL_PULL
    }

    fun canRunServerWorkspaceSync(
        isLoggedIn: Boolean,
        workspaceMode: WorkspaceSyncMode,
        currentUserId: Int? = null,
        currentGroupId: Int? = null,
        selectedWorkspaceUserId: Int? = null,
        selectedWorkspaceGroupId: Int? = null,
        planActiveUntilSeconds: Long? = null,
        nowSeconds: Long = System.currentTimeMillis() / 1000
    ): Boolean {
        if (!isLoggedIn || workspaceMode != WorkspaceSyncMode.SERVER) return false
        // A null selected id passes, but a non-null one must equal the current id, so it fails
        // whenever the current id is null.
        if (selectedWorkspaceUserId != null && selectedWorkspaceUserId != currentUserId) return false
        if (selectedWorkspaceGroupId != null && selectedWorkspaceGroupId != currentGroupId) return false
        if (!hasActivePlan(planActiveUntilSeconds, nowSeconds)) return false
        return true
    }

    /**
     * A null end counts as 0, and the end second is already inactive, e.g. until 100 at now 100
     * gives false.
     */
    fun hasActivePlan(
        planActiveUntilSeconds: Long?,
        nowSeconds: Long = System.currentTimeMillis() / 1000
    ): Boolean = (planActiveUntilSeconds ?: 0L) > nowSeconds
}
