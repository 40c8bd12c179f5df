/*
 * Describes a partial change to MessengerSettings in which a null field means leave that setting
 * unchanged. A patch is checked with isEmpty, merged locally with applyTo, or turned into a
 * snake_case request map with toWire. fullFrom goes the other way and builds a patch that sets
 * every field from existing settings.
 */
package com.example.govori.messenger

data class MessengerSettingsPatch(
    val mode: MessengerMode? = null,
    val groupConversationEnabled: Boolean? = null,
    val singleDeviceDialogueEnabled: Boolean? = null,
    val quickReplyBehavior: QuickReplyBehavior? = null,
    val ownMessageTapBehavior: OwnMessageTapBehavior? = null,
    val incomingAutoplay: IncomingAutoplay? = null,
    val userInputCards: Boolean? = null,
    val userInputText: Boolean? = null,
    val userInputAudio: Boolean? = null,
) {
    /**
     * True only when no field is set; the repository then returns success without writing the
     * store or calling the server.
     */
    val isEmpty: Boolean
        get() = mode == null
            && groupConversationEnabled == null
            && singleDeviceDialogueEnabled == null
            && quickReplyBehavior == null
            && ownMessageTapBehavior == null
            && incomingAutoplay == null
            && userInputCards == null
            && userInputText == null
            && userInputAudio == null

    /**
     * Each set field overrides the matching value, and each null field falls back to the current
     * one. For example, a patch holding only userInputText = false turns off that flag and copies
     * the other eight settings unchanged.
     */
    fun applyTo(settings: MessengerSettings): MessengerSettings = settings.copy(
        mode = mode ?: settings.mode,
        groupConversationEnabled = groupConversationEnabled ?: settings.groupConversationEnabled,
        singleDeviceDialogueEnabled = singleDeviceDialogueEnabled ?: settings.singleDeviceDialogueEnabled,
        quickReplyBehavior = quickReplyBehavior ?: settings.quickReplyBehavior,
        ownMessageTapBehavior = ownMessageTapBehavior ?: settings.ownMessageTapBehavior,
        incomingAutoplay = incomingAutoplay ?: settings.incomingAutoplay,
        userInputCards = userInputCards ?: settings.userInputCards,
        userInputText = userInputText ?: settings.userInputText,
        userInputAudio = userInputAudio ?: settings.userInputAudio,
    )

    // Only fields that are set end up in the request body.
    fun toWire(): Map<String, Any?> = buildMap {
        // Enum settings are sent as their wire strings, while Boolean settings go into the map as
        // they are.
        mode?.let { put("mode", it.wire) }
        groupConversationEnabled?.let { put("group_conversation_enabled", it) }
        singleDeviceDialogueEnabled?.let { put("single_device_dialogue_enabled", it) }
        quickReplyBehavior?.let { put("quick_reply_behavior", it.wire) }
        ownMessageTapBehavior?.let { put("own_message_tap_behavior", it.wire) }
        // The key adds a _default suffix that the property name lacks; it matches the DTO field
        // incoming_autoplay_default that the repository reads back.
        incomingAutoplay?.let { put("incoming_autoplay_default", it.wire) }
        userInputCards?.let { put("user_input_cards", it) }
        userInputText?.let { put("user_input_text", it) }
        userInputAudio?.let { put("user_input_audio", it) }
    }

    companion object {
        /**
         * Builds a patch with no null fields, so applyTo on it reproduces the given settings and
         * toWire emits all nine keys.
         */
        fun fullFrom(settings: MessengerSettings): MessengerSettingsPatch = MessengerSettingsPatch(
            mode = settings.mode,
            groupConversationEnabled = settings.groupConversationEnabled,
            singleDeviceDialogueEnabled = settings.singleDeviceDialogueEnabled,
            quickReplyBehavior = settings.quickReplyBehavior,
            ownMessageTapBehavior = settings.ownMessageTapBehavior,
            incomingAutoplay = settings.incomingAutoplay,
            userInputCards = settings.userInputCards,
            userInputText = settings.userInputText,
            userInputAudio = settings.userInputAudio,
        )
    }
}
