/*
 * Models one photo record, and the paired annotations let both Gson and kotlinx.serialization map
 * the alt_description key onto altDescription.
 */
package com.example.govori.api.dto

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnsplashPhoto(
    val id: String,
    @SerializedName("alt_description") @SerialName("alt_description") val altDescription: String?,
    val urls: PhotoUrls
)
