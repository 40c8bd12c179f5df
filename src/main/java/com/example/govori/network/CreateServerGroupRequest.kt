/*
 * Request body naming a new server group, with an optional migration key.
 */
package com.example.govori.network

data class CreateServerGroupRequest(
    val name: String,
    val migration_key: String? = null,
)
