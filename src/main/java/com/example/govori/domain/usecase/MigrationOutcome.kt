package com.example.govori.domain.usecase

/**
 * Every migration attempt ends in exactly one of these cases, so a `when` over the result covers
 * success, refusal and failure without an else branch.
 */
sealed interface MigrationOutcome {
    /**
     * Migration ran to completion. [serverGroupId] is the group id on the
     * server. [mediaFailedCards] is the count of cards whose media failed.
     */
    data class Migrated(
        val serverGroupId: Int,
        val mediaFailedCards: Int = 0,
    ) : MigrationOutcome

    /** Migration was not allowed to start. */
    data class Refused(val reason: MigrationRefusal) : MigrationOutcome

    /** Migration failed with [error]. */
    data class Failed(val error: Throwable) : MigrationOutcome
}
