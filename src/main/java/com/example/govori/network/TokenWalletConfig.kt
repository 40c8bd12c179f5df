/*
 * Wallet settings; omitted arguments default to 20 trial tokens and threshold 10.
 */
package com.example.govori.network

data class TokenWalletConfig(
    val trial_tokens: Int = 20,
    val warning_threshold: Int = 10
)
