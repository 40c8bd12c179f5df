/*
 * One keyword string that kotlinx.serialization maps to and from JSON.
 */
package com.example.govori.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PictogramKeyword(
    val keyword: String
)
