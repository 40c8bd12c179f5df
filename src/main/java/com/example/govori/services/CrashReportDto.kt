/*
 * Holds one crash report as a kotlinx serializable record, and its snake_case property names
 * become the encoded field names.
 */
package com.example.govori.services

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any field, and only platform
 * defaults to non-empty text.
 */
@Serializable
data class CrashReportDto(
    val platform: String = "android",
    val environment: String = "",
    val app_version_name: String = "",
    val app_version_code: Int = 0,
    val package_name: String = "",
    val installer: String = "",
    val manufacturer: String = "",
    val model: String = "",
    val android_version: String = "",
    val sdk_int: Int = 0,
    val installation_id: String = "",
    val exception_class: String = "",
    val message: String = "",
    val stack_trace: String = "",
    val occurred_at: Long = 0L
)
