package com.example.govori.ui.screens

/**
 * currentBalance is null when the balance is unknown; isLowBalance and isExhausted come from
 * elsewhere, not from these fields.
 */
data class TtsBillingUiState(
    val featureLabel: String,
    val tokenCost: Int,
    val currentBalance: Int?,
    val isLowBalance: Boolean,
    val isExhausted: Boolean,
)
