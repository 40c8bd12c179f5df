package com.example.govori.outbox

import com.example.govori.network.ConfigPushChange
import kotlinx.serialization.Serializable

/**
 * Payload of a config patch.
 * Fields left null are omitted when encoded.
 */
@Serializable
data class ConfigPatchPayload(
    val theme: String? = null,
    val cardsInFolders: Boolean? = null,
    val cardsScrollByScreen: Boolean? = null,
    val cardsVoiceProvider: String? = null,
    val cardsBrowserVoice: String? = null,
    val cardsVoice: String? = null,
    val showDisabledCards: Boolean? = null,
    val cardsSort: String? = null,
    val clickCardBehavior: String? = null,
    val useAiPhraseGeneration: Boolean? = null,
    val clearSelectedCardsOnPlay: Boolean? = null,
    val closeCategoryOnCardSelection: Boolean? = null,
    val patternLockEnabled: Boolean? = null,
    val patternLock: String? = null,
    val communicatorTgEnabled: Boolean? = null,
    val communicatorTgBotToken: String? = null,
    val communicatorTgChatIds: List<String>? = null,
    val syncVersion: Int? = null
)

/**
 * Copies the payload field by field, for the immediate push and the queued one alike. A field
 * added to both types must also be added here, or it is silently dropped from the push.
 */
internal fun ConfigPatchPayload.toConfigPushChange(): ConfigPushChange {
    return ConfigPushChange(
        theme = theme,
        cards_in_folders = cardsInFolders,
        cards_scroll_by_screen = cardsScrollByScreen,
        cards_voice_provider = cardsVoiceProvider,
        cards_browser_voice = cardsBrowserVoice,
        cards_voice = cardsVoice,
        show_disabled_cards = showDisabledCards,
        cards_sort = cardsSort,
        click_card_behavior = clickCardBehavior,
        use_ai_phrase_generation = useAiPhraseGeneration,
        cards_delete_after_play = clearSelectedCardsOnPlay,
        close_category_on_card_selection = closeCategoryOnCardSelection,
        pattern_lock_enabled = patternLockEnabled,
        pattern_lock = patternLock,
        communicator_tg_enabled = communicatorTgEnabled,
        communicator_tg_bot_token = communicatorTgBotToken,
        communicator_tg_chat_ids = communicatorTgChatIds,
        sync_version = syncVersion
    )
}
