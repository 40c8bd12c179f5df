/*
 * Declares a package-level voice id constant with the value "device".
 */
package com.example.govori.messenger

const val DEVICE_VOICE_ID = "device"
