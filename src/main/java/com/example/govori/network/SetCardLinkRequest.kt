/*
 * Names a set_id/card_id pair; unavailable_now and action stay null unless given.
 */
package com.example.govori.network

data class SetCardLinkRequest(
    val set_id: Int,
    val card_id: Int,
    val unavailable_now: Boolean? = null,
    val action: String? = null
)
