/*
 * Holds the current messenger settings in a StateFlow seeded from the device store and keeps the
 * store and the flow in step. For groups that GroupIds.isServerBacked accepts, changes go through
 * the API and the snapshot the server returns is merged in. Other groups use only the device
 * store. Each successful change writes the store before publishing the new value to the flow.
 */
package com.example.govori.messenger

import com.example.govori.data.GroupIds
import com.example.govori.network.MessengerSettingsDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MessengerSettingsRepository(
    private val store: MessengerSettingsStore,
    private val api: MessengerSettingsApi,
) {
    /**
     * The store is read once at construction, so it must already be readable when the repository
     * is built.
     */
    private val _settings = MutableStateFlow(store.read())
    val settings: StateFlow<MessengerSettings> = _settings.asStateFlow()

    fun reloadFromDevice() {
        _settings.value = store.read()
    }

    /**
     * Returns true only when a server snapshot was applied. For a local-only group it reloads the
     * stored copy and returns false, and a failed fetch returns false with the settings left as
     * they were.
     */
    suspend fun refreshFromServer(groupId: Int): Boolean {
        if (!GroupIds.isServerBacked(groupId)) {
            reloadFromDevice()
            return false
        }
        val dto = api.fetch(groupId).getOrNull() ?: return false
        applyServerSnapshot(dto)
        return true
    }

    suspend fun update(groupId: Int, patch: MessengerSettingsPatch): Boolean {
        if (patch.isEmpty) return true
        // Groups without a server copy keep their settings on the device only.
        if (!GroupIds.isServerBacked(groupId)) {
            val next = patch.applyTo(_settings.value)
            store.write(next)
            _settings.value = next
            return true
        }
        // A failed request returns false and leaves both the store and the flow untouched. On
        // success the server's response, not the patch, becomes the new state.
        val dto = api.update(groupId, patch.toWire()).getOrNull() ?: return false
        applyServerSnapshot(dto)
        return true
    }

    // Fields missing from the server response keep their current values.
    private fun applyServerSnapshot(dto: MessengerSettingsDto) {
        val current = _settings.value
        // Enum fields fall back through their wire string. When dto.mode is null,
        // current.mode.wire is passed through MessengerMode.fromWire to rebuild the current mode.
        val next = MessengerSettings(
            mode = MessengerMode.fromWire(dto.mode ?: current.mode.wire),
            groupConversationEnabled = dto.group_conversation_enabled ?: current.groupConversationEnabled,
            singleDeviceDialogueEnabled = dto.single_device_dialogue_enabled ?: current.singleDeviceDialogueEnabled,
            quickReplyBehavior = QuickReplyBehavior.fromWire(dto.quick_reply_behavior ?: current.quickReplyBehavior.wire),
            ownMessageTapBehavior = OwnMessageTapBehavior.fromWire(
                dto.own_message_tap_behavior ?: current.ownMessageTapBehavior.wire
            ),
            incomingAutoplay = IncomingAutoplay.fromWire(dto.incoming_autoplay_default ?: current.incomingAutoplay.wire),
            userInputCards = dto.user_input_cards ?: current.userInputCards,
            userInputText = dto.user_input_text ?: current.userInputText,
            userInputAudio = dto.user_input_audio ?: current.userInputAudio,
        )
        store.write(next)
        _settings.value = next
    }
}
