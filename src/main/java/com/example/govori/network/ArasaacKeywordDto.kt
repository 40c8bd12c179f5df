/*
 * Holds one keyword entry of an ARASAAC pictogram, nullable when absent.
 */
package com.example.govori.network

data class ArasaacKeywordDto(
    val keyword: String? = null
)
