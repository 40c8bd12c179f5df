/*
 * Pairs a card with whether it is unavailable, for category previews.
 */
package com.example.govori.ui.screens

import com.example.govori.domain.model.Card

internal data class CategoryPreviewCard(
    val card: Card,
    val isUnavailable: Boolean
)
