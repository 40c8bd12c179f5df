/*
 * Wraps a single optional message, which defaults to null when absent.
 */
package com.example.govori.network

data class BasicMessageResponse(
    val message: String? = null
)
