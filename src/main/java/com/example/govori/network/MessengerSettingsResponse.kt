/*
 * Pairs optional messenger settings with an optional message; either may be null.
 */
package com.example.govori.network

data class MessengerSettingsResponse(
    val settings: MessengerSettingsDto? = null,
    val message: String? = null
)
