/*
 * Turns each conflict into a version rebase and picks the outcome by whether every conflict
 * converted, so a single conflict that fails to convert sends the whole batch back as unresolved.
 */
package com.example.govori.network

/**
 * Разбирает `conflicts[]` из ответа push. Пустой или отсутствующий список — [SyncPushConflictOutcome.Clean].
 * Если каждый конфликт — `version_mismatch` с положительной `server_version` и нужными
 * для своего типа идентификаторами, результат — [SyncPushConflictOutcome.Rebase];
 * иначе — [SyncPushConflictOutcome.Unresolved] со всеми конфликтами.
 */
object SyncPushConflictResolver {

    private const val VERSION_MISMATCH = "version_mismatch"

    fun classify(conflicts: List<SyncConflict>?): SyncPushConflictOutcome {
        if (conflicts.isNullOrEmpty()) return SyncPushConflictOutcome.Clean
        val rebases = conflicts.mapNotNull { it.toRebaseOrNull() }
        // The size check works because mapNotNull drops failed conversions: with three conflicts,
        // one of an unknown type, there are two rebases, 2 != 3, so all three come back as
        // Unresolved.
        return if (rebases.size == conflicts.size) {
            SyncPushConflictOutcome.Rebase(rebases)
        } else {
            SyncPushConflictOutcome.Unresolved(conflicts)
        }
    }

    /**
     * Every `?: return null` inside a branch returns from this function as a whole, not just from
     * the when.
     */
    private fun SyncConflict.toRebaseOrNull(): SyncVersionRebase? {
        if (conflict != VERSION_MISMATCH) return null
        // A server_version that is null, zero or negative rejects the conflict.
        val newVersion = server_version?.takeIf { it > 0 } ?: return null
        // Card, category and set need only id; set_category and set_card need set_id plus the
        // child id; config carries just the version.
        return when (type) {
            "card", "category" -> SyncVersionRebase(type, id = id ?: return null, serverVersion = newVersion)
            "set" -> SyncVersionRebase(type, id = id ?: return null, serverVersion = newVersion)
            "set_category" -> SyncVersionRebase(
                type,
                setId = set_id ?: return null,
                categoryId = category_id ?: return null,
                serverVersion = newVersion,
            )
            "set_card" -> SyncVersionRebase(
                type,
                setId = set_id ?: return null,
                cardId = card_id ?: return null,
                serverVersion = newVersion,
            )
            "config" -> SyncVersionRebase(type, serverVersion = newVersion)
            else -> null
        }
    }
}
