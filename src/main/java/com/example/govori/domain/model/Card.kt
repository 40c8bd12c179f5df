/*
 * Immutable card record that groups its label and style, media paths, category link with usage
 * figures, and ordering options; name is the only field without a default.
 */
package com.example.govori.domain.model

data class Card(
    val id: Int = 0,

    // --- 1) Text and style ---
    val name: String,
    val eventLink: String? = null,
    val bgColor: String? = null,
    val bgClass: String? = null,
    val textColor: String? = null,
    val textClass: String? = null,
    val borderWidth: Int = 0,

    // --- 2) Media ---
    val imagePath: String? = null,
    val thumbPath: String? = null,
    val audioPath: String? = null,

    // --- 3) Categorization and statistics ---
    val categoryId: Int? = null,
    val usageCount: Int = 0,
    val lastUsedAt: Long? = null,

    // --- 4) Options ---
    val sortOrder: Int = 0,
    val boost: Int = 0,
    val unavailableNow: Boolean = false,

    // --- extra ---
    val backendId: Int? = null
) {
    /**
     * Computed from name on each read and not a constructor field, so text always equals name,
     * even after copy(name = ...).
     */
    val text: String get() = name
}
