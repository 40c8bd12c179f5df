/*
 * Pairs a required success flag with optional error text defaulting to null.
 */
package com.example.govori.network

data class BasicResponse(
    val success: Boolean,
    val error: String? = null
)
