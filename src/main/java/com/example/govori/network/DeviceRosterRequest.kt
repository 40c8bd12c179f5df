/*
 * Request body pairing one installation and its device metadata with a list of groups.
 */
package com.example.govori.network

data class DeviceRosterRequest(
    val installation_id: String,
    val device: GuestDeviceMetadata,
    val groups: List<DeviceRosterGroup>
)
