/*
 * Carries sign-up credentials, a repeated password and the marketing opt-in choice.
 */
package com.example.govori.network

data class RegisterRequest(
    val username: String,
    val password: String,
    val confirm_password: String,
    val marketing_opt_in: Boolean
)
