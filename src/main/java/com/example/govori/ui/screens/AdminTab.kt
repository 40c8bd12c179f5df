/*
 * Lists the three admin tabs by slug. Slug or index lookups return null for unknown input, and the
 * index is the declaration order.
 */
package com.example.govori.ui.screens

enum class AdminTab(
    val slug: String,
) {
    CARDS("cards"),
    SETS("sets"),
    CATEGORIES("categories");

    fun toIndex(): Int = ordinal

    companion object {
        fun fromSlug(slug: String): AdminTab? = entries.firstOrNull { it.slug == slug }
        fun fromIndex(index: Int): AdminTab? = entries.getOrNull(index)
    }
}
