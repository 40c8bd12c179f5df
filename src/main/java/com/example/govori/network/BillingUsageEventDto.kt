/*
 * One billing usage event, with nullable user and group identifiers and names; amount and
 * tokens_used default to zero.
 */
package com.example.govori.network

data class BillingUsageEventDto(
    val id: Int? = null,
    val user_id: Int? = null,
    val user: String? = null,
    val group_id: Int? = null,
    val group: String? = null,
    val wallet_scope: String? = null,
    val feature_key: String? = null,
    val feature_title: String? = null,
    val amount: Int = 0,
    val tokens_used: Int = 0,
    val token_balance_after: Int? = null,
    val source: String? = null,
    val detail: Map<String, Any?> = emptyMap(),
    val created_at: String? = null
)
