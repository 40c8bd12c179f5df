/*
 * Pairs a domain Card with a flag marking it unavailable.
 */
package com.example.govori.ui.composables

import com.example.govori.domain.model.Card

private data class CategoryNavPreviewCard(
    val card: Card,
    val isUnavailable: Boolean
)
