/*
 * Turns stored history records into feed messages: feedHistoryRecords picks and orders the
 * records, then buildFeedMessages maps each one to a FeedMessage with trimmed text and parsed card
 * ids.
 */
package com.example.govori.presentation.feed

import com.example.govori.data.CommunicatorHistoryEntity

/**
 * Non-blank user records from the communicator channel, plus dialogue-channel records
 * that belong to no conversation, oldest first.
 */
fun feedHistoryRecords(
    history: List<CommunicatorHistoryEntity>
): List<CommunicatorHistoryEntity> = history
    .filter { it.sender == "user" }
    .filter { it.text.isNotBlank() }
    .filter { record ->
        record.channel == "communicator" ||
            (
                record.channel == "dialogue" &&
                    record.conversationId == null
                )
    }
    .sortedWith(compareBy({ it.createdAt }, { it.id }))

fun buildFeedMessages(
    history: List<CommunicatorHistoryEntity>
): List<FeedMessage> = feedHistoryRecords(history).map { entry ->
    FeedMessage(
        historyId = entry.id,
        text = entry.text.trim(),
        cardIds = parseCardIds(entry.cardIdsCsv),
        createdAt = entry.createdAt
    )
}

/**
 * Drops blank and non-numeric pieces, so "3, ,x,7" gives [3, 7], and an empty string gives an
 * empty list.
 */
fun parseCardIds(csv: String): List<Int> = csv
    .split(',')
    .mapNotNull { it.trim().toIntOrNull() }
