/*
 * Billing snapshot with plan, access, token balance, keyed usage limits, payments and events;
 * every field has a default, so a bare constructor gives an inactive, zero-balance status with
 * scope "user".
 */
package com.example.govori.network

data class UserBillingStatusResponse(
    val user_id: Int? = null,
    val scope: String = "user",
    val current_plan_key: String? = null,
    val current_plan: BillingPlanConfig? = null,
    val service_active: Boolean = false,
    val service_access_until: String? = null,
    val token_balance: Int = 0,
    val usage_limits: Map<String, BillingUsageState> = emptyMap(),
    val payments: List<Map<String, Any?>> = emptyList(),
    val events: List<BillingUsageEventDto> = emptyList()
)
