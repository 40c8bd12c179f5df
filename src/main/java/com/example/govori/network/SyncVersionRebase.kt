/*
 * Holds a record type, optional ids and a required server version.
 */
package com.example.govori.network

data class SyncVersionRebase(
    val type: String,
    val id: Int? = null,
    val setId: Int? = null,
    val cardId: Int? = null,
    val categoryId: Int? = null,
    val serverVersion: Int
)
