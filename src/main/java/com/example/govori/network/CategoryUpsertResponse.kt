/*
 * Result of a category save: a required success flag plus optional id, category summary and error
 * text, each null by default.
 */
package com.example.govori.network

data class CategoryUpsertResponse(
    val success: Boolean,
    val id: Int? = null,
    val category: CategoryBrief? = null,
    val error: String? = null
)
