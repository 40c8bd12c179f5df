/*
 * Wraps a group list with status texts; the defaults mean success with no groups.
 */
package com.example.govori.network

data class ServerGroupsResponse(
    val success: Boolean = true,
    val groups: List<ServerGroupDto> = emptyList(),
    val error: String? = null,
    val message: String? = null,
)
