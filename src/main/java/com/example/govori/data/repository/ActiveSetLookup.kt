/*
 * Returns the entity whose id equals the active set id, mapped to a domain Set; a null id or no
 * match gives null.
 */
package com.example.govori.data.repository

import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Set

internal class ActiveSetLookup {
    operator fun invoke(
        setEntities: List<SetEntity>,
        activeSetId: Int?,
    ): Set? =
        setEntities.firstOrNull { entity -> activeSetId != null && entity.id == activeSetId }?.toDomainModel(activeSetId)
}
