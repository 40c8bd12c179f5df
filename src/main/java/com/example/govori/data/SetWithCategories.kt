/*
 * Bundles one SetEntity with a list of CategoryEntity values.
 */
package com.example.govori.data

data class SetWithCategories(
    val set: SetEntity,
    val categories: List<CategoryEntity>
)
