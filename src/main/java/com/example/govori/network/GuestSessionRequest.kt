/*
 * Wraps a single GuestDeviceMetadata under device, with no other fields.
 */
package com.example.govori.network

data class GuestSessionRequest(
    val device: GuestDeviceMetadata
)
