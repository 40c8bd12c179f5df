package com.example.govori.network

/**
 * Изменение карточки для отправки на сервер.
 */
data class CardPushChange(
    val operation: String,
    val id: Int? = null,            // Серверный id
    val name: String? = null,
    val local_id: Int? = null,
    val category_id: Int? = null,
    val set_ids: List<Int>? = null, // Список наборов карточки
    val sort_order: Int? = null,
    val boost: Int? = null,
    val unavailable_now: Boolean? = null,
    val used_counter: Int? = null,
    val used_at: Long? = null,
    val sync_version: Int? = null,
    val image_base64: String? = null,
    val thumb_base64: String? = null
)
