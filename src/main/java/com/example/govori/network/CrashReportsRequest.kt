/*
 * Request body that sends a batch of crash reports in one call.
 */
package com.example.govori.network

import com.example.govori.services.CrashReportDto

data class CrashReportsRequest(
    val reports: List<CrashReportDto>
)
