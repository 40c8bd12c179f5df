/*
 * Typing-status payload with required state, sender and client_id strings, and an optional
 * conversation_id.
 */
package com.example.govori.network

data class ChatTypingRequest(
    val state: String,
    val sender: String,
    val client_id: String,
    val conversation_id: Int? = null
)
