/*
 * Decodes a search reply's results array into a list of pictograms.
 */
package com.example.govori.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArasaacSearchResponse(
    val results: List<ArasaacPictogram>
)
