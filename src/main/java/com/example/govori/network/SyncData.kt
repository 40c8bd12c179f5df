/*
 * Carries one sync payload: cards, categories and sets are required, link and history lists
 * default to empty, messenger lists and config default to null, and the sync timestamp is
 * required.
 */
package com.example.govori.network

data class SyncData(
    val cards: List<BackendCard>,
    val categories: List<BackendCategory>,
    val sets: List<BackendSet>,
    val set_cards: List<SetCardChange> = emptyList(),
    val set_categories: List<SetCategoryChange> = emptyList(),
    val conversations: List<ConversationChange>? = null,
    val conversation_participants: List<ConversationParticipantChange>? = null,
    val messenger_participant_settings: List<MessengerParticipantSettingsChange>? = null,
    val message_receipts: List<MessageReceiptChange>? = null,
    val history: List<HistoryChange> = emptyList(),
    val config: ConfigChange? = null,
    val sync_timestamp: String
)
