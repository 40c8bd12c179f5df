/*
 * Describes one local group, its optional server group link, and content counts defaulting to
 * zero.
 */
package com.example.govori.network

data class DeviceRosterGroup(
    val local_id: Int,
    val name: String,
    val server_group_id: Int? = null,
    val cards: Int = 0,
    val categories: Int = 0,
    val sets: Int = 0,
    val history_events: Int = 0,
    val last_used_at: Long? = null
)
