/*
 * With every default left in place, this reply reads as unsuccessful, with no groups and no error
 * text.
 */
package com.example.govori.network

data class DeviceRosterResponse(
    val success: Boolean = false,
    val groups: List<DeviceRosterMapping> = emptyList(),
    val error: String? = null
)
