package com.example.govori.ui.screens

/**
 * As a data class, instances compare by their three lists.
 */
internal data class LocalStatistics(
    val popularCards: List<UsageRow>,
    val categories: List<UsageRow>,
    val sets: List<UsageRow>,
)
