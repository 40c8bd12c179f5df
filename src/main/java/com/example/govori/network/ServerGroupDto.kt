/*
 * Describes one server group as a plain data holder; every field is nullable and defaults to null,
 * so any value that is not supplied leaves its field null.
 */
package com.example.govori.network

data class ServerGroupDto(
    val id: Int? = null,
    val group_id: Int? = null,
    val display_name: String? = null,
    val name: String? = null,
    val host: String? = null,
    val owner_id: Int? = null,
    val owner: ServerGroupOwnerDto? = null,
    val role: String? = null,
    val ownership: String? = null,
    val membership: String? = null,
    val last_opened_at: String? = null,
    val last_opened: String? = null,
    val subscribe_until: Long? = null,
    val device_mirror: Boolean? = null,
)
