/*
 * Holds the billing figures the image search screen shows.
 */
package com.example.govori.ui.viewmodels

data class ImageSearchBillingUiState(
    val title: String,
    val tokenCost: Int,
    val tokenBalance: Int?,
    val isLow: Boolean,
    val isExhausted: Boolean
)
