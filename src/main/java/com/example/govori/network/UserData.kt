/*
 * Carries a user record; fields after email default to null or false.
 */
package com.example.govori.network

data class UserData(
    val id: Int,
    val username: String,
    val email: String?,
    val group_id: Int? = null,
    val is_staff: Boolean = false,
    val is_superuser: Boolean = false,
    val profile: ProfileData? = null
)
