/*
 * Immutable category record with a label, an optional description, styling, and a nullable
 * parentId for hierarchy, plus sort and boost values; name is the only field without a default.
 */
package com.example.govori.domain.model

/**
 * Nullable fields default to null and numbers to zero, so Category(name = "x") yields an entry
 * with id 0 and no parentId.
 */
data class Category(val id: Int = 0,
                    // --- 1) Text ---
                    val name: String,
    // --- 2) Description ---
                    val description: String? = null,
    // --- 3) Style and appearance ---
                    val bgColor: String? = null, val bgClass: String? = null,
                    val textColor: String? = null, val textClass: String? = null,
                    val borderWidth: Int = 0,
    // --- 4) Hierarchy and order ---
                    val parentId: Int? = null, val sortOrder: Int = 0,
                    val boost: Int = 0,
    // --- extra ---
                    val backendId: Int? = null
)
