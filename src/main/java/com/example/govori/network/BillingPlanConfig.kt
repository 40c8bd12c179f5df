/*
 * One billing plan whose fields are all nullable or defaulted, so a plan built without arguments
 * is enabled, priceless and unmoded.
 */
package com.example.govori.network

data class BillingPlanConfig(
    val key: String? = null,
    val title: String? = null,
    val description: String? = null,
    val category: String? = null,
    val billing_period_months: Int? = null,
    val price_amounts: Map<String, Int> = emptyMap(),
    val monthly_tokens: Int? = null,
    val tokens: Int? = null,
    val enabled: Boolean = true,
    val purchase_mode: String? = null
)
