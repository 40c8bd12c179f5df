/*
 * Models a decoded sentence reply, where any field absent from the JSON takes its declared
 * default.
 */
package com.example.govori.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SentenceResponse(
    val text: String = "",
    val fallback: Boolean = false,
    val status: String? = null,
    val message: String? = null,
) {
    val effectiveText: String get() = text.trim()
    /**
     * A status of exactly quota_exceeded also marks the reply as fallback, even when fallback is
     * false.
     */
    val isFallbackResponse: Boolean get() = fallback || status == "quota_exceeded"
}
