/*
 * Models one page of a paged photo listing decoded from JSON.
 */
package com.example.govori.api.dto

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * totalPages maps the snake_case JSON key under both kotlinx.serialization and Gson.
 */
@Serializable
data class UnsplashResponse(
    val total: Int,
    @SerialName("total_pages")
    @SerializedName("total_pages")
    val totalPages: Int,
    val results: List<UnsplashPhoto>
)
