/*
 * Carries only an optional card id, null when not supplied.
 */
package com.example.govori.network

data class CardBrief(
    val id: Int? = null
)
