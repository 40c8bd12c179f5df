/*
 * Request body holding a list of words; group_id defaults to null when no group is given.
 */
package com.example.govori.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class WordsRequest(
    val words: List<String>,
    val group_id: Int? = null
)
