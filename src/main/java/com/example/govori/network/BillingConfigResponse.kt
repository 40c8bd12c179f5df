/*
 * Billing configuration in which every field has a default: RUB, empty maps and a default token
 * wallet.
 */
package com.example.govori.network

data class BillingConfigResponse(
    val default_currency: String = "RUB",
    val plans: Map<String, BillingPlanConfig> = emptyMap(),
    val token_wallet: TokenWalletConfig = TokenWalletConfig(),
    val usage_limits: Map<String, UsageLimitConfig> = emptyMap()
)
