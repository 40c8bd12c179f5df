package com.example.govori.ui.screens

/**
 * tokenBalance is null when the balance is unknown; isLow and isExhausted come from elsewhere, not
 * from these fields.
 */
data class TtsBillingUiState(
    val title: String,
    val tokenCost: Int,
    val tokenBalance: Int?,
    val isLow: Boolean,
    val isExhausted: Boolean,
)
