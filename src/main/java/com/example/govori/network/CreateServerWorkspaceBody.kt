/*
 * Creates a server group and returns it as a cached workspace. The trimmed name must be non-blank
 * and a stored user ID must exist before the request is sent. After a successful create, the
 * workspace list is refreshed and its matching entry is preferred over the one built from the
 * response.
 */
package com.example.govori.network

import com.example.govori.sync.CachedServerWorkspace

internal suspend fun SyncService.createServerWorkspaceBody(
    name: String,
    migrationKey: String
): Result<CachedServerWorkspace> {
    val normalizedName = name.trim()
    if (normalizedName.isBlank()) return Result.failure(Exception("Group name is required"))

    val userId = prefsManager.userId
        ?: return Result.failure(Exception("User ID not found. Please log in again."))

    return try {
        val response = createApiService().createServerGroup(
            CreateServerGroupRequest(
                name = normalizedName,
                migration_key = migrationKey
            )
        )
        val body = response.body()
        // The new ID may arrive as either id or group_id; a missing or non-positive ID counts as
        // failure even when the HTTP call succeeds.
        val createdGroupId = body?.group?.id ?: body?.group?.group_id
        if (!response.isSuccessful || createdGroupId == null || createdGroupId <= 0) {
            // The error text falls back from the body's error, to its message, to the raw error
            // body, then to a fixed string.
            val message = body?.error
                ?: body?.message
                ?: response.errorBody()?.string()
                ?: "Failed to create group"
            return Result.failure(Exception(message))
        }

        val host = prefsManager.syncServerHost
        val createdWorkspace = CachedServerWorkspace(
            userId = userId,
            groupId = createdGroupId,
            host = host,
            displayName = body?.group?.display_name ?: body?.group?.name ?: normalizedName,
            role = body?.group?.role,
            ownership = body?.group?.ownership ?: "owner"
        )
        // Prefer the server's copy of the new workspace when the refresh succeeds.
        val refreshedMatch = refreshServerWorkspaces().getOrNull()
            ?.firstOrNull { it.groupId == createdGroupId }

        Result.success(refreshedMatch ?: createdWorkspace)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
