@file:JvmName("CategoriesRepositoryImplKt")

package com.example.govori.data.repository

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Category

/**
 * The description is always null here because the entity has no description column.
 */
internal fun CategoryEntity.toDomainModel(): Category {
    return Category(
        id = id,
        name = name,
        description = null,
        bgColor = bgColor,
        bgClass = bgClass,
        textColor = textColor,
        textClass = textClass,
        borderWidth = borderWidth,
        parentId = parentId,
        sortOrder = sortOrder,
        boost = boost,
        backendId = backendId
    )
}

/**
 * The description is dropped on the way back, and groupId comes from the argument, so a round trip
 * loses any description.
 */
internal fun Category.toEntity(groupId: Int): CategoryEntity {
    return CategoryEntity(
        id = id,
        groupId = groupId,
        name = name,
        bgColor = bgColor,
        bgClass = bgClass,
        textColor = textColor,
        textClass = textClass,
        borderWidth = borderWidth,
        sortOrder = sortOrder,
        boost = boost,
        parentId = parentId,
        backendId = backendId
    )
}
