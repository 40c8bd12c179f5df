/*
 * Groups app, OS, hardware, screen, locale and installation details into one value with only
 * required fields, which GuestSessionRequest nests.
 */
package com.example.govori.network

data class GuestDeviceMetadata(
    val app_version: String,
    val android_version: String,
    val manufacturer: String,
    val model: String,
    val screen_width_px: Int,
    val screen_height_px: Int,
    val screen_density: Float,
    val locale: String,
    val timezone: String,
    val installation_id: String,
)
