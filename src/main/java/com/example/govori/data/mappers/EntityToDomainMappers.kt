/*
 * Converts the stored category, set and card entities into domain models and back, copying each
 * field by name. The list variants apply the single-item mappers element by element. The category
 * and set entity mappers pass null as the third positional domain argument, and the reverse
 * mappers have no field for it, so that value is lost when a domain object is saved and read back.
 * Cards map both ways with the same named fields.
 */
package com.example.govori.data.mappers

import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Card
import com.example.govori.domain.model.Category
import com.example.govori.domain.model.Set

// --- Category ---

fun CategoryEntity.toDomain(): Category = Category(
    id,
    name,
    null,
    bgColor     = bgColor,
    bgClass     = bgClass,
    textColor   = textColor,
    textClass   = textClass,
    borderWidth = borderWidth,
    parentId    = parentId,
    sortOrder   = sortOrder,
    boost       = boost,
    backendId   = backendId,
)

/**
 * Every named field is copied unchanged, parentId and backendId included. The entity has no slot
 * for the value the entity mapper sets to null, so it is not stored.
 */
fun Category.toEntity(): CategoryEntity = CategoryEntity(
    id          = id,
    name        = name,
    bgColor     = bgColor,
    bgClass     = bgClass,
    textColor   = textColor,
    textClass   = textClass,
    borderWidth = borderWidth,
    sortOrder   = sortOrder,
    boost       = boost,
    parentId    = parentId,
    backendId   = backendId,
)

/**
 * Keeps the order and size of the list, and an empty list maps to an empty list.
 */
fun List<CategoryEntity>.toDomainCategories(): List<Category> = map { it.toDomain() }

/**
 * Keeps the order of the list, so a sortOrder set by position is not changed.
 */
fun List<Category>.toCategoryEntities(): List<CategoryEntity> = map { it.toEntity() }

// --- Set ---

fun SetEntity.toDomain(): Set = Set(
    id,
    name,
    null,
    backendId                = backendId,
    sortOrder                = sortOrder,
    showCategoriesOnMainScreen = showCategoriesOnMainScreen,
    showDisabledCards        = showDisabledCardsOverride,
    enableSwipesOnMain       = enableSwipesOnMain,
    clickCardBehavior        = clickCardBehavior,
)

/**
 * The domain flag showDisabledCards is stored in the entity's showDisabledCardsOverride, and its
 * value passes through unchanged.
 */
fun Set.toEntity(): SetEntity = SetEntity(
    id                         = id,
    name                       = name,
    sortOrder                  = sortOrder,
    backendId                  = backendId,
    showCategoriesOnMainScreen = showCategoriesOnMainScreen,
    showDisabledCardsOverride  = showDisabledCards,
    enableSwipesOnMain         = enableSwipesOnMain,
    clickCardBehavior          = clickCardBehavior,
)

/**
 * Keeps the order and size of the list.
 */
fun List<SetEntity>.toDomainSets(): List<Set> = map { it.toDomain() }

/**
 * Keeps the order and size of the list.
 */
fun List<Set>.toSetEntities(): List<SetEntity> = map { it.toEntity() }

// --- Card ---

fun CardEntity.toDomain(): Card = Card(
    id             = id,
    name           = name,
    eventLink      = eventLink,
    bgColor        = bgColor,
    bgClass        = bgClass,
    textColor      = textColor,
    textClass      = textClass,
    borderWidth    = borderWidth,
    imagePath      = imagePath,
    thumbPath      = thumbPath,
    audioPath      = audioPath,
    categoryId     = categoryId,
    usageCount     = usageCount,
    lastUsedAt     = lastUsedAt,
    sortOrder      = sortOrder,
    boost          = boost,
    unavailableNow = unavailableNow,
    backendId      = backendId,
)

fun Card.toEntity(): CardEntity = CardEntity(
    id             = id,
    name           = name,
    eventLink      = eventLink,
    bgColor        = bgColor,
    bgClass        = bgClass,
    textColor      = textColor,
    textClass      = textClass,
    borderWidth    = borderWidth,
    imagePath      = imagePath,
    thumbPath      = thumbPath,
    audioPath      = audioPath,
    categoryId     = categoryId,
    usageCount     = usageCount,
    lastUsedAt     = lastUsedAt,
    sortOrder      = sortOrder,
    boost          = boost,
    backendId      = backendId,
    unavailableNow = unavailableNow,
)

/**
 * Keeps the order and size of the list.
 */
fun List<CardEntity>.toDomainCards(): List<Card> = map { it.toDomain() }

/**
 * Keeps the order and size of the list.
 */
fun List<Card>.toCardEntities(): List<CardEntity> = map { it.toEntity() }
