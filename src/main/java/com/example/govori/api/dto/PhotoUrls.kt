package com.example.govori.api.dto

import kotlinx.serialization.Serializable

/**
 * The sizes of one Unsplash photo; a size the server leaves out stays null.
 */
@Serializable
data class PhotoUrls(
    val raw: String? = null,
    val full: String? = null,
    val regular: String? = null,
    val small: String? = null,
    val thumb: String? = null
)
