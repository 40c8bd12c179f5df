/*
 * Describes one billing usage change as an immutable data class.
 */
package com.example.govori.network

/**
 * Only feature_key is required; defaults give a local create of amount 1 using 0 tokens.
 */
data class BillingUsagePushChange(
    val operation: String = "create",
    val id: Long? = null,
    val local_id: Long? = null,
    val wallet_scope: String = "local",
    val feature_key: String,
    val feature_title: String? = null,
    val amount: Int = 1,
    val tokens_used: Int = 0,
    val token_balance_after: Int? = null,
    val source: String = "local",
    val detail: Map<String, Any?> = emptyMap(),
    val created_at: Long? = null
)
