/*
 * Holds a card's nullable id and name, which the key builder reads.
 */
package com.example.govori.utils

data class HistoryComboCard(
    val id: Int?,
    val name: String?
)
