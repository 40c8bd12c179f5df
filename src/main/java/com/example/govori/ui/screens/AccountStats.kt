package com.example.govori.ui.screens

/**
 * Card, category and set counts of an account or group, in that order.
 */
data class AccountStats(
    val cardsCount: Int,
    val categoriesCount: Int,
    val setsCount: Int
)
