package com.example.govori.network

// Запрос (Push)
data class SyncPushChanges(
    val cards: List<CardPushChange>? = null,
    val categories: List<CategoryPushChange>? = null,
    val sets: List<SetPushChange>? = null,
    val set_cards: List<SetCardPushChange>? = null,
    val set_categories: List<SetCategoryPushChange>? = null,
    val history: List<HistoryPushChange>? = null,
    val config: List<ConfigPushChange>? = null,
    val billing_usage_events: List<BillingUsagePushChange>? = null,
)
