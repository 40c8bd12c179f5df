package com.example.govori.domain.usecase

import com.example.govori.data.GroupIds
import com.example.govori.data.repository.WorkspaceGroupsRepository
import com.example.govori.data.repository.WorkspaceSwitchResult
import com.example.govori.utils.PrefsManager
import javax.inject.Inject

/**
 * Adopts a cached server workspace of the signed-in account that has no linked local group yet.
 *
 * When the UI sits on an empty, auto-created local group, the use case switches to the chosen
 * server workspace and drops the stranded empty local group.
 *
 * Only empty, auto-created local groups are dropped. Server groups that were linked to a dropped
 * local group are handed to [deleteServerGroup] for cleanup. The active group is only switched
 * when it is one of the empty, auto-created local groups.
 */
class AdoptServerAccountOnSignInUseCase @Inject constructor(
    private val workspaceGroups: WorkspaceGroupsRepository,
    private val prefsManager: PrefsManager,
) {
    suspend operator fun invoke(
        deleteServerGroup: suspend (groupId: Int) -> Unit,
    ): SignInAdoptionOutcome {
        if (!prefsManager.isLoggedIn()) {
            return SignInAdoptionOutcome.Kept(SignInAdoptionSkip.NOT_SIGNED_IN)
        }
        val cachedWorkspaceIds = prefsManager.getCachedServerWorkspacesForCurrentUser().map { it.groupId }.toSet()
        val linkedServerGroupIds = workspaceGroups.linkedServerGroupIds()
        // Server-backed workspaces of this account that no local group is linked to yet
        val candidates = prefsManager.getCachedServerWorkspacesForCurrentUser().filter { workspace ->
            GroupIds.isServerBacked(workspace.groupId) &&
                workspace.groupId !in linkedServerGroupIds &&
                prefsManager.cachedServerWorkspaceFor(workspace.groupId) != null
        }
        // Nothing to adopt, so no local group is dropped either.
        if (candidates.isEmpty()) {
            return SignInAdoptionOutcome.Kept(SignInAdoptionSkip.NO_SERVER_GROUPS)
        }
        val emptyLocalGroups = workspaceGroups.emptyAutoCreatedLocalGroups()
        if (emptyLocalGroups.isEmpty()) {
            return SignInAdoptionOutcome.Kept(SignInAdoptionSkip.NOTHING_TO_DROP)
        }
        // Stays null when no switch happens, so the outcome reports no switch.
        var workspaceSwitch: WorkspaceSwitchResult? = null
        val activeLocal = prefsManager.activeGroupId
        val isUiOnOrphanEmptyWorkspace = emptyLocalGroups.any { it.id == activeLocal }
        // Only switch when the active group is about to be dropped; otherwise the UI stays where
        // it is.
        val switchedIntoCandidate = if (isUiOnOrphanEmptyWorkspace) {
            val preferredGroupId = prefsManager.groupId
            val target = chooseWorkspaceToAdopt(candidates, preferredGroupId)
                ?: return SignInAdoptionOutcome.Kept(SignInAdoptionSkip.NO_SERVER_GROUPS)
            // A blank or missing name falls back to "#<id>", e.g. "#42".
            val targetName = target.displayName?.takeIf { it.isNotBlank() } ?: "#${target.groupId}"
            workspaceGroups.ensureServerGroup(target.groupId, targetName)
            workspaceSwitch = workspaceGroups.switchTo(target.groupId)
            target.groupId
        } else {
            null
        }
        val discardedLocalGroupIds = mutableListOf<Int>()
        val deletableServerGroupIds = mutableListOf<Int>()
        for (dto in emptyLocalGroups) {
            val linkedServerGroupId = dto.serverGroupId
            // Skip groups the repository refused to drop; they are neither reported nor have their
            // server group deleted.
            if (!workspaceGroups.dropEmptyAutoCreatedLocalGroup(dto.id)) {
                continue
            }
            discardedLocalGroupIds.add(dto.id)
            if (linkedServerGroupId != null &&
                GroupIds.isServerBacked(linkedServerGroupId) &&
                linkedServerGroupId != switchedIntoCandidate &&
                linkedServerGroupId in cachedWorkspaceIds
            ) {
                deletableServerGroupIds.add(linkedServerGroupId)
            }
        }
        val deletedServerGroupIds = mutableListOf<Int>()
        for (groupId in deletableServerGroupIds) {
            // A failed delete is swallowed; the group is just left out of deletedServerGroupIds
            // and the loop goes on.
            runCatching { deleteServerGroup(groupId) }
                .onSuccess { deletedServerGroupIds.add(groupId) }
        }
        return SignInAdoptionOutcome.Adopted(
            droppedLocalGroupIds = discardedLocalGroupIds,
            activatedServerGroupId = switchedIntoCandidate,
            switchResult = workspaceSwitch,
            droppedServerGroupIds = deletedServerGroupIds,
        )
    }
}
