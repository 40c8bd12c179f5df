/*
 * Decodes one pictogram object, reading JSON keys _id and local_image_url.
 */
package com.example.govori.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArasaacPictogram(
    @SerialName("_id") val id: Int,
    val keywords: List<PictogramKeyword>,
    @SerialName("local_image_url") val localImageUrl: String? = null
)
