/*
 * Picks the cached server workspace to adopt: the one whose group id matches the account's group
 * id, otherwise the one with the lowest group id.
 */
@file:JvmName("AdoptServerAccountOnSignInUseCaseKt")

package com.example.govori.domain.usecase

import com.example.govori.sync.CachedServerWorkspace

fun chooseWorkspaceToAdopt(
    workspaces: List<CachedServerWorkspace>,
    accountGroupId: Int?,
): CachedServerWorkspace? {
    // With ids 7, 3 and 9, an account id of 5 or null finds no match and falls back to 3; an empty
    // list gives null.
    return workspaces.firstOrNull { workspace -> accountGroupId != null && workspace.groupId == accountGroupId }
        ?: workspaces.minByOrNull { workspace -> workspace.groupId }
}
