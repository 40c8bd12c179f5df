/*
 * Holds a profile's optional id, photo URL and role.
 */
package com.example.govori.network

data class ProfileData(
    val id: Int? = null,
    val photo_url: String? = null,
    val role: String? = null
)
