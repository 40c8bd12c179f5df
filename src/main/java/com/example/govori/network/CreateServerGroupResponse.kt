/*
 * Reply to group creation, with the group, a created flag and error or message text.
 */
package com.example.govori.network

data class CreateServerGroupResponse(
    val group: ServerGroupDto? = null,
    val created: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
