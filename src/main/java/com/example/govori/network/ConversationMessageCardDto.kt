/*
 * Holds a card reference; all three fields are nullable and default to null.
 */
package com.example.govori.network

data class ConversationMessageCardDto(
    val card_id: Int? = null,        // id карточки
    val name: String? = null,        // название
    val image: String? = null        // картинка
)
