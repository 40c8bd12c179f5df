/*
 * Holds one user message for the feed, built from a history record.
 */
package com.example.govori.presentation.feed

data class FeedMessage(
    val historyId: Int,
    val text: String,
    val cardIds: List<Int>,
    val createdAt: Long
)
