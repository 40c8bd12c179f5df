/*
 * Pairs a success flag with optional StatsData and error, both null by default.
 */
package com.example.govori.network

data class StatsResponse(val success: Boolean, val stats: StatsData? = null, val error: String? = null)
