/*
 * Holds String-to-Int maps for categories, sets, cards and history, each empty by default.
 */
package com.example.govori.network

data class FullSyncMappings(
    val categories: Map<String, Int> = emptyMap(),
    val sets: Map<String, Int> = emptyMap(),
    val cards: Map<String, Int> = emptyMap(),
    val history: Map<String, Int> = emptyMap()
)
