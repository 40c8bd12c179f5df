/*
 * Holds a group owner's id, which stays null when it is not supplied.
 */
package com.example.govori.network

data class ServerGroupOwnerDto(
    val id: Int? = null,
)
