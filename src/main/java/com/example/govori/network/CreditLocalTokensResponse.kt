/*
 * Holds a billing status plus a credit outcome; toUserBillingStatusResponse reduces it to the
 * plain status shape used elsewhere.
 */
package com.example.govori.network

data class CreditLocalTokensResponse(
    val user_id: Int? = null,
    val group_id: Int? = null,
    val scope: String = "user",
    val current_plan_key: String? = null,
    val current_plan: BillingPlanConfig? = null,
    val service_active: Boolean = false,
    val service_access_until: String? = null,
    val token_balance: Int = 0,
    val billing_period: Map<String, Any> = emptyMap(),
    val usage_limits: Map<String, BillingUsageState> = emptyMap(),
    val payments: List<Map<String, Any>> = emptyList(),
    val events: List<BillingUsageEventDto> = emptyList(),
    val already_credited: Boolean = false,
    val credited_tokens: Int = 0
) {
    /**
     * Copies ten fields by name and drops group_id, billing_period, already_credited and
     * credited_tokens, so field types here must stay in step with UserBillingStatusResponse.
     */
    fun toUserBillingStatusResponse(): UserBillingStatusResponse {
        return UserBillingStatusResponse(
            user_id = user_id,
            scope = scope,
            current_plan_key = current_plan_key,
            current_plan = current_plan,
            service_active = service_active,
            service_access_until = service_access_until,
            token_balance = token_balance,
            usage_limits = usage_limits,
            payments = payments,
            events = events
        )
    }
}
