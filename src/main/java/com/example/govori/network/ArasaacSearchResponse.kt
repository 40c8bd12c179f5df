package com.example.govori.network

/** Ответ сервера (results/total) */
data class ArasaacSearchResponse(
    val results: List<ArasaacPictogramDto>? = null,
    val total: Int? = null
)
