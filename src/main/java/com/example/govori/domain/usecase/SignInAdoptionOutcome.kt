package com.example.govori.domain.usecase

import com.example.govori.data.repository.WorkspaceSwitchResult

/**
 * Outcome of adopting the local workspace on sign-in.
 *
 * - [Adopted]: the local snapshot was dropped; optionally a server group was
 *   activated (`activatedServerGroupId`) with its `switchResult`.
 * - [Kept]: the local workspace was left untouched, for the given [Kept.reason].
 */
sealed interface SignInAdoptionOutcome {
    /**
     * [droppedLocalGroupIds] are the local group ids that were dropped.
     */
    data class Adopted(
        val droppedLocalGroupIds: List<Int>,
        val activatedServerGroupId: Int? = null,
        val switchResult: WorkspaceSwitchResult? = null,
        /** Ids of server groups that were dropped; empty by default. */
        val droppedServerGroupIds: List<Int> = emptyList(),
    ) : SignInAdoptionOutcome

    /**
     * Kept never carries dropped ids or a switch result; any sign-in that touched local data is
     * reported as Adopted instead.
     */
    data class Kept(val reason: SignInAdoptionSkip) : SignInAdoptionOutcome
}
