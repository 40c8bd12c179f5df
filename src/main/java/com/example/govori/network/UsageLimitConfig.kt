/*
 * Usage-limit settings; defaults are threshold 10, cost 1, notice maximum 3, no title.
 */
package com.example.govori.network

data class UsageLimitConfig(
    val warning_threshold: Int = 10,
    val token_cost: Int = 1,
    val admin_notice_max_displays: Int = 3,
    val title: String? = null
)
