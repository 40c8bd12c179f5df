package com.example.govori.outbox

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
