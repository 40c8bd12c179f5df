/*
 * Carries a success flag, which defaults to false, plus three optional ids that default to null.
 */
package com.example.govori.network

data class VirtualCompanionResponse(
    val success: Boolean = false,
    val profile_id: Int? = null,
    val conversation_id: Int? = null,
    val student_profile_id: Int? = null
)
