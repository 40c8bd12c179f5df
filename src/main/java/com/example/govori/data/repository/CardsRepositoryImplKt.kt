@file:JvmName("CardsRepositoryImplKt")

package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card

/**
 * The entity's groupId is not passed to Card, so whoever later calls toEntity must supply the
 * group again.
 */
internal fun CardEntity.toDomainModel(): Card {
    return Card(
        id = id,
        name = name,
        eventLink = eventLink,
        bgColor = bgColor,
        bgClass = bgClass,
        textColor = textColor,
        textClass = textClass,
        borderWidth = borderWidth,
        imagePath = imagePath,
        thumbPath = thumbPath,
        audioPath = audioPath,
        categoryId = categoryId,
        usageCount = usageCount,
        lastUsedAt = lastUsedAt,
        sortOrder = sortOrder,
        boost = boost,
        unavailableNow = unavailableNow,
        backendId = backendId
    )
}

/**
 * groupId is taken from the argument rather than the card; the remaining fields are copied across
 * by name, usage statistics and unavailableNow included.
 */
internal fun Card.toEntity(groupId: Int): CardEntity {
    return CardEntity(
        id = id,
        groupId = groupId,
        name = name,
        eventLink = eventLink,
        bgColor = bgColor,
        bgClass = bgClass,
        textColor = textColor,
        textClass = textClass,
        borderWidth = borderWidth,
        imagePath = imagePath,
        thumbPath = thumbPath,
        audioPath = audioPath,
        categoryId = categoryId,
        usageCount = usageCount,
        lastUsedAt = lastUsedAt,
        sortOrder = sortOrder,
        boost = boost,
        backendId = backendId,
        unavailableNow = unavailableNow
    )
}
