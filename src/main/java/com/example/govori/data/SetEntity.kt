/*
 * Holds one set's stored settings as an immutable value: display switches, an optional backend id,
 * text timestamps and a sync version starting at 1.
 */
package com.example.govori.data

/**
 * Only name lacks a default, so every construction must pass it.
 */
data class SetEntity(
    val id: Int = 0,
    val groupId: Int = -1,
    val name: String,
    val sortOrder: Int = 0,
    val backendId: Int? = null,
    val showCategoriesOnMainScreen: Boolean = true,
    val showDisabledCards: Boolean = false,
    val showDisabledCardsOverride: Boolean? = null,
    val enableSwipesOnMain: Boolean = true,
    val clickCardBehavior: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val syncVersion: Int = 1
)
