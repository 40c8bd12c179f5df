/*
 * Carries the token count sent when asking to credit tokens.
 */
package com.example.govori.network

data class CreditLocalTokensRequest(
    val tokens: Int
)
