/*
 * Represents one preview entry as either a nested category or a card; both kinds expose
 * isUnavailable, so callers can check availability without matching on the entry kind.
 */
package com.example.govori.ui.screens

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card

internal sealed interface CategoryPreviewEntry {
    val isUnavailable: Boolean

    data class CategoryEntry(
        val category: CategoryEntity,
        override val isUnavailable: Boolean
    ) : CategoryPreviewEntry

    data class CardEntry(
        val card: Card,
        override val isUnavailable: Boolean
    ) : CategoryPreviewEntry
}
