/*
 * Models a drag's drop target: before or after a keyed item, into a category tile, or onto the
 * back tile.
 */
package com.example.govori.ui.screens

internal sealed interface AdminDropPreview {
    data class Sort(
        val targetKey: String,
        val placeAfterTarget: Boolean,
    ) : AdminDropPreview

    data class CategoryTile(
        val categoryId: Int,
    ) : AdminDropPreview

    data object BackTile : AdminDropPreview
}
