package com.example.govori.sync

import com.example.govori.data.GroupIds

/**
 * Runtime state for the workspace the user actually has open.
 * A freshly opened workspace is local-only and not exchanging.
 */
data class ActiveWorkspace(
    /** The workspace id the user has open — a group id the UI navigated with. */
    val groupId: Int,
    val syncMode: WorkspaceSyncMode,
    /** The id that exchange is addressed to; may differ from the opened groupId. */
    val exchangeGroupId: Int?
) {
    /**
     * Only the opened id counts as active, regardless of sync mode or exchange id.
     */
    fun isActive(groupId: Int): Boolean = groupId == this.groupId

    /** Exchange is valid only when the addressed id matches the opened id. */
    fun isExchanging(groupId: Int): Boolean =
        isActive(groupId) &&
            syncMode == WorkspaceSyncMode.SERVER &&
            GroupIds.isServerBacked(groupId) &&
            exchangeGroupId == groupId

    /** True when exchange is governed by an id other than the opened one (wrong-id diagnostic). */
    fun isExchangeMisaddressed(): Boolean =
        syncMode == WorkspaceSyncMode.SERVER && exchangeGroupId != groupId

    /**
     * Fresh workspaces start local-only with no exchange id, so isExchanging stays false until
     * server mode and a matching exchange id are set.
     */
    companion object {
        fun opened(groupId: Int): ActiveWorkspace =
            ActiveWorkspace(groupId, WorkspaceSyncMode.LOCAL_ONLY, null)
    }
}
