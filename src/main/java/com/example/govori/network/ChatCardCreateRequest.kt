/*
 * Card-creation payload: a required name plus optional image URL, arasaac_id and set_id, each null
 * unless given.
 */
package com.example.govori.network

data class ChatCardCreateRequest(
    val name: String,
    val image_url: String? = null,
    val arasaac_id: Int? = null,
    val set_id: Int? = null
)
