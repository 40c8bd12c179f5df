package com.example.govori.network

/** Один пул-батч: дельта по всем категориям, конфиг и отметка времени синхронизации. */
data class SyncPullData(
    val cards: List<CardChange> = emptyList(),
    val categories: List<CategoryChange> = emptyList(),
    val sets: List<SetChange> = emptyList(),
    val set_cards: List<SetCardChange> = emptyList(),
    val set_categories: List<SetCategoryChange> = emptyList(),
    val conversations: List<ConversationChange>? = null,
    val conversation_participants: List<ConversationParticipantChange>? = null,
    val messenger_participant_settings: List<MessengerParticipantSettingsChange>? = null,
    val message_receipts: List<MessageReceiptChange>? = null,
    val history: List<HistoryChange> = emptyList(),
    val config: ConfigChange? = null,
    /** Отметка времени синхронизации. */
    val sync_timestamp: String,
)
