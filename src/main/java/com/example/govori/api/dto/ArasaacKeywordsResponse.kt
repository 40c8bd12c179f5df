/*
 * Decodes a JSON object's words array into a list of keyword strings.
 */
package com.example.govori.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArasaacKeywordsResponse(
    val words: List<String>
)
