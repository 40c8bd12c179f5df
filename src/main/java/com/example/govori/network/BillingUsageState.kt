/*
 * Holds a snapshot of billing usage counters and flags, all nullable and null by default.
 */
package com.example.govori.network

data class BillingUsageState(
    val free_limit: Int? = null,
    val free_used: Int? = null,
    val remaining: Int? = null,
    val warning_threshold: Int? = null,
    val token_cost: Int? = null,
    val admin_notice_max_displays: Int? = null,
    val title: String? = null,
    val isLow: Boolean? = null,
    val isExhausted: Boolean? = null
)
