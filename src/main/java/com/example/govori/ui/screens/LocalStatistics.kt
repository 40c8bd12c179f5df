package com.example.govori.ui.screens

/**
 * Private to this file. As a data class, instances compare by their three lists.
 */
private data class LocalStatistics(
    val popularCards: List<UsageRow>,
    val categories: List<UsageRow>,
    val sets: List<UsageRow>,
)
