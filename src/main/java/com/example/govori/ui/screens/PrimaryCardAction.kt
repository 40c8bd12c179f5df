/*
 * Four primary card actions; only PLAY_AUDIO and PLAY_IMMEDIATELY set tracksUsageOnTap to true.
 */
package com.example.govori.ui.screens

enum class PrimaryCardAction(val tracksUsageOnTap: Boolean) {
    ADD_TO_SELECTED(tracksUsageOnTap = false),
    PLAY_AUDIO(tracksUsageOnTap = true),
    PLAY_IMMEDIATELY(tracksUsageOnTap = true),
    PLAY_AND_OPEN_JETTONS(tracksUsageOnTap = false)
}
