/*
 * Result of one token spend: amount used, balances and event id.
 */
package com.example.govori.network

data class LocalBillingSpendResult(
    val featureKey: String,
    val tokensUsed: Int,
    val tokenBalanceBefore: Int,
    val tokenBalanceAfter: Int,
    val usageEventId: Long
)
