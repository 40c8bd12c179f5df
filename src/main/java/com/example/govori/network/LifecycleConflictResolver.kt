/*
 * Maps server conflict codes from lifecycle operations (delete, restore, hard_delete) to one
 * outcome, folding per-conflict results by severity.
 */
package com.example.govori.network

object LifecycleConflictResolver {

    private const val NOT_FOUND = "not_found"
    private const val NOT_IN_TRASH = "not_in_trash"

    /**
     * Null or empty list gives CLEAN; otherwise UNRESOLVED beats RECREATE beats IDEMPOTENT, so
     * restore with [not_found] gives RECREATE.
     */
    fun classify(operation: String, conflicts: List<SyncConflict>?): LifecycleConflictOutcome {
        if (conflicts.isNullOrEmpty()) return LifecycleConflictOutcome.CLEAN
        val outcomes = conflicts.map { classifyOne(operation, it.conflict) }
        if (outcomes.any { it == LifecycleConflictOutcome.UNRESOLVED }) return LifecycleConflictOutcome.UNRESOLVED
        if (outcomes.any { it == LifecycleConflictOutcome.RECREATE }) return LifecycleConflictOutcome.RECREATE
        return LifecycleConflictOutcome.IDEMPOTENT
    }

    /**
     * Any unknown operation, or a null or unlisted conflict code, yields UNRESOLVED.
     */
    private fun classifyOne(operation: String, conflict: String?): LifecycleConflictOutcome =
        when (operation) {
            "delete" -> if (conflict == NOT_FOUND) LifecycleConflictOutcome.IDEMPOTENT else LifecycleConflictOutcome.UNRESOLVED
            "restore" -> if (conflict == NOT_FOUND) LifecycleConflictOutcome.RECREATE else LifecycleConflictOutcome.UNRESOLVED
            "hard_delete" -> if (conflict == NOT_IN_TRASH || conflict == NOT_FOUND) LifecycleConflictOutcome.IDEMPOTENT else LifecycleConflictOutcome.UNRESOLVED
            else -> LifecycleConflictOutcome.UNRESOLVED
        }
}
