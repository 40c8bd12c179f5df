/*
 * Image result holding full and thumbnail URLs; both Gson and kotlinx.serialization map them from
 * the image_url and thumb_url keys.
 */
package com.example.govori.api.dto

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class YandexImageDto(
    @SerializedName("image_url") @SerialName("image_url")
    val imageUrl: String,
    @SerializedName("thumb_url") @SerialName("thumb_url")
    val thumbUrl: String
) {
    // Заменяет «http://» на «https://» в адресе превью
    fun getHttpsThumbUrl(): String {
        // Replaces every occurrence in the string, and a URL that already starts with https comes
        // back unchanged.
        return thumbUrl.replace("http://", "https://")
    }
}
