/*
 * Selects which records filterCommunicatorHistory keeps: every record, or only moderated or
 * unmoderated phrases.
 */
package com.example.govori.presentation.history

enum class CommunicatorHistoryFilter {
    ALL,
    MODERATED,
    UNMODERATED
}
