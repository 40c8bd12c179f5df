/*
 * Speech synthesis request parameters; only text is required, and provider defaults to "yandex".
 */
package com.example.govori.network

data class AudioSynthesisRequest(
    val text: String,
    val voice: String? = null,
    val group_id: Int? = null,
    val provider: String = "yandex",
    val ids: List<Int> = emptyList(),
    val system_preview: Boolean = false
)
