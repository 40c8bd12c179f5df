/*
 * Carries an optional success flag, message and error, each null when absent.
 */
package com.example.govori.network

data class GroupSortResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val error: String? = null
)
