/*
 * Converts cached server workspace records to and from a set of pipe-separated strings, and merges
 * a login into the cached list. encode normalizes each record, drops duplicates of the user, group
 * and host key and always writes the v5 layout, while decode reads v1 to v5 lines and skips
 * malformed ones. All three entry points share host normalization, so the same host written
 * differently still matches, and decode and updateForLogin both return lists in WORKSPACE_ORDER.
 */
package com.example.govori.sync

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object CachedServerWorkspaceCodec {
    private const val VERSION_V1 = "v1"
    private const val VERSION_V2 = "v2"
    private const val VERSION_V3 = "v3"
    private const val VERSION_V4 = "v4"
    private const val VERSION_V5 = "v5"
    private const val SEPARATOR = "|"

    /**
     * Ascending by userId, then groupId, then host, so returned lists have a stable order even
     * though the encoded set has none.
     */
    private val WORKSPACE_ORDER = compareBy<CachedServerWorkspace>(
        { it.userId },
        { it.groupId },
        { it.host }
    )

    /**
     * A record whose host normalizes to blank is dropped, and for a repeated key the first record
     * in the list is kept. Text fields are URL-encoded, so a pipe inside a name becomes %7C and
     * cannot break the split in decodeEntry; null text fields are written as empty and read back
     * as null.
     */
    fun encode(workspaces: List<CachedServerWorkspace>): Set<String> {
        return workspaces
            .mapNotNull(::normalized)
            .distinctBy { WorkspaceKey(it.userId, it.groupId, it.host) }
            .map { workspace ->
                listOf(
                    VERSION_V5,
                    workspace.userId.toString(),
                    workspace.groupId.toString(),
                    encodePart(workspace.host),
                    encodePart(workspace.displayName.orEmpty()),
                    encodePart(workspace.role.orEmpty()),
                    encodePart(workspace.ownership.orEmpty()),
                    encodePart(workspace.lastOpenedAt.orEmpty()),
                    if (workspace.hasLocalSnapshot) "1" else "0",
                    encodePart(workspace.lastSyncTimestamp.orEmpty()),
                    workspace.subscribeUntil?.toString().orEmpty(),
                    if (workspace.isDeviceMirror) "1" else "0"
                ).joinToString(SEPARATOR)
            }
            .toSet()
    }

    /**
     * An unreadable entry is skipped rather than failing the whole decode, and duplicates by key
     * are removed before sorting.
     */
    fun decode(entries: Set<String>): List<CachedServerWorkspace> {
        return entries
            .mapNotNull(::decodeEntry)
            .distinctBy { WorkspaceKey(it.userId, it.groupId, it.host) }
            .sortedWith(WORKSPACE_ORDER)
    }

    fun updateForLogin(
        workspaces: List<CachedServerWorkspace>,
        previousUserId: Int?,
        userId: Int,
        groupId: Int?,
        host: String
    ): List<CachedServerWorkspace> {
        // Switching users removes every cached entry of the previous user; a null or unchanged
        // previous user leaves the list as it is.
        val withoutPreviousUser = if (previousUserId != null && previousUserId != userId) {
            workspaces.filterNot { it.userId == previousUserId }
        } else {
            workspaces
        }
        // Without a group or a usable host there is nothing to record, so the list is only sorted.
        if (groupId == null) return withoutPreviousUser.sortedWith(WORKSPACE_ORDER)
        val normalizedHost = normalizeHost(host).takeIf { it.isNotBlank() }
            ?: return withoutPreviousUser.sortedWith(WORKSPACE_ORDER)

        val existing = withoutPreviousUser.firstOrNull { workspace ->
            workspace.userId == userId &&
                workspace.groupId == groupId &&
                normalizeHost(workspace.host) == normalizedHost
        }
        // A matching entry keeps its name, role and sync fields, and only its host is rewritten in
        // normalized form. Every matching entry is then removed and one replacement appended, so a
        // login never leaves duplicates of the key.
        val replacement = existing?.copy(host = normalizedHost) ?: CachedServerWorkspace(
            userId = userId,
            groupId = groupId,
            host = normalizedHost
        )
        return (
            withoutPreviousUser.filterNot { workspace ->
                workspace.userId == userId &&
                    workspace.groupId == groupId &&
                    normalizeHost(workspace.host) == normalizedHost
            } + replacement
            ).sortedWith(WORKSPACE_ORDER)
    }

    private fun decodeEntry(entry: String): CachedServerWorkspace? {
        // The limit of 12 keeps extra pipes inside the last field instead of adding parts. Fewer
        // than four parts, a non-numeric id, a blank host or an unknown version tag rejects the
        // line.
        val parts = entry.split(SEPARATOR, limit = 12)
        if (parts.size < 4) return null
        val version = parts[0]
        val userId = parts[1].toIntOrNull() ?: return null
        val groupId = parts[2].toIntOrNull() ?: return null
        val host = normalizeHost(decodePart(parts[3])).takeIf { it.isNotBlank() } ?: return null
        // Each version reads only the fields it had; fields missing from a short line come back as
        // null or false through getOrNull, and v4 and v5 lines are read the same way.
        return when (version) {
            VERSION_V1 -> CachedServerWorkspace(userId, groupId, host)
            VERSION_V2 -> CachedServerWorkspace(
                userId = userId,
                groupId = groupId,
                host = host,
                displayName = optionalPart(parts, 4),
                role = optionalPart(parts, 5),
                ownership = optionalPart(parts, 6),
                lastOpenedAt = optionalPart(parts, 7)
            )
            VERSION_V3 -> CachedServerWorkspace(
                userId = userId,
                groupId = groupId,
                host = host,
                displayName = optionalPart(parts, 4),
                role = optionalPart(parts, 5),
                ownership = optionalPart(parts, 6),
                lastOpenedAt = optionalPart(parts, 7),
                hasLocalSnapshot = parts.getOrNull(8) == "1",
                lastSyncTimestamp = optionalPart(parts, 9)
            )
            VERSION_V4 -> CachedServerWorkspace(
                userId = userId,
                groupId = groupId,
                host = host,
                displayName = optionalPart(parts, 4),
                role = optionalPart(parts, 5),
                ownership = optionalPart(parts, 6),
                lastOpenedAt = optionalPart(parts, 7),
                hasLocalSnapshot = parts.getOrNull(8) == "1",
                lastSyncTimestamp = optionalPart(parts, 9),
                subscribeUntil = parts.getOrNull(10)?.toLongOrNull(),
                isDeviceMirror = parts.getOrNull(11) == "1"
            )
            VERSION_V5 -> CachedServerWorkspace(
                userId = userId,
                groupId = groupId,
                host = host,
                displayName = optionalPart(parts, 4),
                role = optionalPart(parts, 5),
                ownership = optionalPart(parts, 6),
                lastOpenedAt = optionalPart(parts, 7),
                hasLocalSnapshot = parts.getOrNull(8) == "1",
                lastSyncTimestamp = optionalPart(parts, 9),
                subscribeUntil = parts.getOrNull(10)?.toLongOrNull(),
                isDeviceMirror = parts.getOrNull(11) == "1"
            )
            else -> null
        }
    }

    /**
     * Decodes, then trims, so an empty or whitespace-only field reads as null.
     */
    private fun optionalPart(parts: List<String>, index: Int): String? =
        parts.getOrNull(index)?.let { decodePart(it).nullIfBlank() }

    private fun normalized(workspace: CachedServerWorkspace): CachedServerWorkspace? {
        val normalizedHost = normalizeHost(workspace.host).takeIf { it.isNotBlank() } ?: return null
        return workspace.copy(
            host = normalizedHost,
            displayName = workspace.displayName?.nullIfBlank(),
            role = workspace.role?.nullIfBlank(),
            ownership = workspace.ownership?.nullIfBlank(),
            lastOpenedAt = workspace.lastOpenedAt?.nullIfBlank(),
            lastSyncTimestamp = workspace.lastSyncTimestamp?.nullIfBlank()
        )
    }

    fun normalizeHost(value: String): String =
        value.trim()
            .substringAfter("://")
            .substringBefore('/')
            .lowercase(Locale.ROOT)

    /**
     * URLEncoder writes spaces as '+', which decodePart turns back into spaces.
     */
    private fun encodePart(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    private fun decodePart(value: String): String =
        URLDecoder.decode(value, StandardCharsets.UTF_8.name())

    private fun String.nullIfBlank(): String? = trim().takeIf { it.isNotBlank() }

    /**
     * Identity of a cached workspace for deduplication; no other field takes part in equality.
     */
    private data class WorkspaceKey(
        val userId: Int,
        val groupId: Int,
        val host: String
    )
}
