@file:JvmName("CategoriesRepositoryImplKt")

package com.example.govori.data.repository

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Category

/**
 * The icon is always null here because the entity supplies no icon value.
 */
internal fun CategoryEntity.toDomainModel(): Category {
    return Category(
        id = id,
        name = name,
        icon = null,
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
 * Icon is dropped on the way back, and groupId comes from the argument, so a round trip loses any
 * icon.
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
