/*
 * Pairs one local_id with one group_id.
 */
package com.example.govori.network

data class DeviceRosterMapping(
    val local_id: Int,
    val group_id: Int
)
