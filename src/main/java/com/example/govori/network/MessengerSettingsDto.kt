/*
 * Holds messenger settings as fields in snake_case. Every field is nullable and defaults to null,
 * so an absent value stays null rather than taking a setting.
 */
package com.example.govori.network

data class MessengerSettingsDto(
    val mode: String? = null,
    val group_conversation_enabled: Boolean? = null,
    val single_device_dialogue_enabled: Boolean? = null,
    val quick_reply_behavior: String? = null,
    val own_message_tap_behavior: String? = null,
    val incoming_autoplay_default: String? = null,
    val user_input_cards: Boolean? = null,
    val user_input_text: Boolean? = null,
    val user_input_audio: Boolean? = null,
    val updated_at: String? = null
)
