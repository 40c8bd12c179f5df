package com.example.govori.network

/**
 * Snake_case names are the wire keys, as in [RegisterRequest].
 */
data class LoginRequest(
    val username: String,
    val password: String
)
