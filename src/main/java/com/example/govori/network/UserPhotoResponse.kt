/*
 * Both fields are nullable and default to null, so either may be absent.
 */
package com.example.govori.network

data class UserPhotoResponse(
    val photo_url: String? = null,
    val message: String? = null
)
