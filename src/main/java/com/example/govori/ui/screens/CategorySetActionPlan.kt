/*
 * Pairs a set of category ids with the card operation planned for each Int key.
 */
package com.example.govori.ui.screens

internal data class CategorySetActionPlan(
    val categoryIds: Set<Int>,
    val cardOperations: Map<Int, CategorySetCardOperation>
)
