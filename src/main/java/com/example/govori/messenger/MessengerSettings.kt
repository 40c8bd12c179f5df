package com.example.govori.messenger

/**
 * Effective per-group messenger configuration. The defaults are the baseline
 * bundle used when no group-specific values apply.
 */
data class MessengerSettings(
    val mode: MessengerMode = MessengerMode.COMMUNICATOR_ONLY,
    val groupConversationEnabled: Boolean = false,
    val singleDeviceDialogueEnabled: Boolean = false,
    val quickReplyBehavior: QuickReplyBehavior = QuickReplyBehavior.SEND_IMMEDIATELY,
    val ownMessageTapBehavior: OwnMessageTapBehavior = OwnMessageTapBehavior.SEND_AGAIN,
    val incomingAutoplay: IncomingAutoplay = IncomingAutoplay.TTS,
    val userInputCards: Boolean = true,
    val userInputText: Boolean = false,
    val userInputAudio: Boolean = false,
) {

    /**
     * Section-level visibility gates for the settings screen. All sections are
     * currently shown.
     */
    val showDialogueSubSettings: Boolean get() = true
    /**
     * Fixed true, not derived from any field, so copy() or other constructor values cannot hide
     * the participants tab or the own-message tap control.
     */
    val showParticipantsTab: Boolean get() = true
    val showOwnMessageTapBehavior: Boolean get() = true
    /**
     * Reads a file-level constant rather than instance fields, so every MessengerSettings
     * instance, including LOCAL_GROUP_DEFAULTS, reports the same visibility.
     */
    val showUserInputChannels: Boolean get() = USER_INPUT_CHANNELS_VISIBLE

    /**
     * LOCAL_GROUP_DEFAULTS is one shared instance; because it is a data class with only val
     * fields, callers adjust it through copy() instead of mutating it.
     */
    companion object {
        /**
         * Local-group defaults: single-device dialogue on, card and text input on,
         * everything else at the baseline values.
         */
        val LOCAL_GROUP_DEFAULTS = MessengerSettings(
            mode = MessengerMode.COMMUNICATOR_ONLY,
            groupConversationEnabled = false,
            singleDeviceDialogueEnabled = true,
            userInputCards = true,
            userInputText = true,
            userInputAudio = false,
        )

        /**
         * Default bundle for a freshly-onboarded screen — picks the
         * local-group defaults when the caller knows the group is local,
         * otherwise the baseline defaults.
         */
        fun defaultsFor(localGroup: Boolean): MessengerSettings =
            if (localGroup) LOCAL_GROUP_DEFAULTS else MessengerSettings()
    }
}

/**
 * Screen-level gate for the user-input channel controls;
 * [MessengerSettings.showUserInputChannels] keys off it.
 */
private const val USER_INPUT_CHANNELS_VISIBLE = true
