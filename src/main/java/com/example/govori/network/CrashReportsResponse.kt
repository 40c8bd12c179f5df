/*
 * Reply to a crash upload, with a status and the count of stored reports.
 */
package com.example.govori.network

data class CrashReportsResponse(
    val status: String = "",
    val stored: Int = 0
)
