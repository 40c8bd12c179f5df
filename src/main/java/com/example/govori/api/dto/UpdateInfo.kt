/*
 * Describes an app release offered for download.
 */
package com.example.govori.api.dto

import kotlinx.serialization.Serializable

/**
 * JSON may omit the nullable fields, which default to null.
 */
@Serializable
data class UpdateInfo(
    val versionCode: Int? = null,
    val versionName: String,
    val apkUrl: String,
    val releaseDate: String,
    val releaseNotes: String? = null,
    val fileSize: Long? = null
)
