/*
 * Describes one ARASAAC pictogram: its id, a local image URL and its keywords.
 */
package com.example.govori.network

data class ArasaacPictogramDto(
    val _id: Int = 0,
    val local_image_url: String? = null,
    val keywords: List<ArasaacKeywordDto>? = null
)
