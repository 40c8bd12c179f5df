/*
 * Pairs a success flag with an optional id, SetBrief and error, all defaulting to null.
 */
package com.example.govori.network

data class SetUpsertResponse(
    val success: Boolean,
    val id: Int? = null,
    val set: SetBrief? = null,
    val error: String? = null
)
