/*
 * Models one grid tile as either a single card or a category with its preview cards; both kinds
 * share isUnavailable, so rendering can check availability without matching on the tile kind.
 */
package com.example.govori.ui.screens

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card

internal sealed interface CategoryGridItemModel {
    val isUnavailable: Boolean

    data class CardTile(
        val card: Card,
        override val isUnavailable: Boolean
    ) : CategoryGridItemModel

    data class CategoryTile(
        val category: CategoryEntity,
        val previewCards: List<CategoryPreviewCard>,
        override val isUnavailable: Boolean
    ) : CategoryGridItemModel
}
