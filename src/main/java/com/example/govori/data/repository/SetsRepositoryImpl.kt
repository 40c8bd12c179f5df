package com.example.govori.data.repository

import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Set

/**
 * A null activeSetId marks no set active. showDisabledCards reads the override column, so a set
 * without an override maps to null.
 */
internal fun SetEntity.toDomainModel(activeSetId: Int?): Set {
    return Set(
        id = id,
        name = name,
        null,
        backendId = backendId,
        isActive = activeSetId != null && id == activeSetId,
        sortOrder = sortOrder,
        showCategoriesOnMainScreen = showCategoriesOnMainScreen,
        showDisabledCards = showDisabledCardsOverride,
        enableSwipesOnMain = enableSwipesOnMain,
        clickCardBehavior = clickCardBehavior,
    )
}

// Values missing on the domain model fall back to the stored entity, if any.
private fun Set.toEntity(groupId: Int, existing: SetEntity? = null): SetEntity {
    // An existing sortOrder wins over the model's value, while a model backendId wins over the
    // stored one. Timestamps and syncVersion come only from the existing row; a new row starts at
    // syncVersion 1 with null timestamps.
    return SetEntity(
        id = id,
        groupId = groupId,
        name = name,
        sortOrder = existing?.sortOrder ?: sortOrder,
        backendId = backendId ?: existing?.backendId,
        showCategoriesOnMainScreen = showCategoriesOnMainScreen,
        showDisabledCards = showDisabledCards ?: existing?.showDisabledCards ?: false,
        showDisabledCardsOverride = showDisabledCards,
        enableSwipesOnMain = enableSwipesOnMain,
        clickCardBehavior = clickCardBehavior,
        createdAt = existing?.createdAt,
        updatedAt = existing?.updatedAt,
        deletedAt = existing?.deletedAt,
        syncVersion = existing?.syncVersion ?: 1,
    )
}
