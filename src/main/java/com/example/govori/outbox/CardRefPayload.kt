package com.example.govori.outbox

import kotlinx.serialization.Serializable

// Ссылка на карточку.
@Serializable
data class CardRefPayload(val localCardId: Int)
