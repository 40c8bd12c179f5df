/*
 * Holds a sync push result: success flag, plus optional conflicts, change maps and error text.
 */
package com.example.govori.network

data class SyncPushResponse(
    val success: Boolean,
    val conflicts: List<SyncConflict>? = null,
    val applied_changes: Map<String, Int>? = null,
    val created_ids: Map<String, Map<String, Int>>? = null,
    val error: String? = null,
)
