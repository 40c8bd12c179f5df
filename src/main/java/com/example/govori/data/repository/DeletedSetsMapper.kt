/*
 * Converts each entity in the list to a domain Set, keeping order, and marks the one matching the
 * active set id.
 */
package com.example.govori.data.repository

import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Set

internal class DeletedSetsMapper {
    operator fun invoke(
        setEntities: List<SetEntity>,
        activeSetId: Int?,
    ): List<Set> =
        setEntities.map { entity -> entity.toDomainModel(activeSetId) }
}
