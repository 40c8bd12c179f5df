/*
 * Pairs an optional user id with billing usage events, empty by default.
 */
package com.example.govori.network

data class UserBillingEventsResponse(
    val user_id: Int? = null,
    val events: List<BillingUsageEventDto> = emptyList()
)
