/*
 * Bundles each kind of data for one full upload. Every list defaults to empty and config to null,
 * so a caller can fill only the parts it has.
 */
package com.example.govori.network

data class FullSyncUploadPayload(
    val categories: List<FullSyncCategoryPayload> = emptyList(),
    val sets: List<FullSyncSetPayload> = emptyList(),
    val cards: List<FullSyncCardPayload> = emptyList(),
    val set_categories: List<FullSyncSetCategoryPayload> = emptyList(),
    val set_cards: List<FullSyncSetCardPayload> = emptyList(),
    val history: List<FullSyncHistoryPayload> = emptyList(),
    val audio_metadata: List<FullSyncAudioMetadataPayload> = emptyList(),
    val config: FullSyncConfigPayload? = null
)
