/*
 * Reply to a message deletion, where deleted_id stays null unless a value is supplied.
 */
package com.example.govori.network

data class DialogueMessageDeletedResponse(
    val deleted_id: Int? = null
)
