/*
 * Helpers for building and adjusting outgoing sync batches. They rewrite a batch's sync versions
 * to ones the server sent, read the server id created for a local row, encode a local picture
 * file, turn a set row into a push change, and give Gson the list types for card and quick-reply
 * JSON.
 */
package com.example.govori.network

import android.util.Base64
import com.example.govori.data.BillingUsageEventEntity
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryEntity
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.SetEntity
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/** The batch with every sync_version a rebase names replaced by the server's version. */
internal fun SyncPushChanges.rebasedOnto(rebases: List<SyncVersionRebase>): SyncPushChanges {
    // The first rebase of the given type that matches wins. When none matches, or its
    // serverVersion is null, the current version is kept: card 7 at version 3 with a card rebase
    // for 7 at 5 becomes 5.
    fun version(type: String, match: (SyncVersionRebase) -> Boolean, current: Int?): Int? =
        rebases.firstOrNull { it.type == type && match(it) }?.serverVersion ?: current
    // Lists that are null stay null. Link rows match on both ids, and every config entry takes the
    // first config rebase, since its match accepts any.
    return copy(
        cards = cards?.map { c -> c.copy(sync_version = version("card", { it.id == c.id }, c.sync_version)) },
        categories = categories?.map { c -> c.copy(sync_version = version("category", { it.id == c.id }, c.sync_version)) },
        sets = sets?.map { s -> s.copy(sync_version = version("set", { it.id == s.id }, s.sync_version)) },
        set_cards = set_cards?.map { l ->
            l.copy(sync_version = version("set_card", { it.setId == l.set_id && it.cardId == l.card_id }, l.sync_version))
        },
        set_categories = set_categories?.map { l ->
            l.copy(sync_version = version("set_category", { it.setId == l.set_id && it.categoryId == l.category_id }, l.sync_version))
        },
        config = config?.map { c -> c.copy(sync_version = version("config", { true }, c.sync_version)) },
    )
}

/**
 * Keys of created_ids are local ids as text: with {"cards": {"12": 40}}, createdId("cards", 12)
 * gives 40. A missing table or id gives null.
 */
internal fun SyncPushResponse.createdId(table: String, localId: Number): Int? = created_ids?.get(table)?.get(localId.toString())

/**
 * Same rules as the full upload's file reader: a null, blank or http path, or anything that is not
 * a regular file, gives null.
 */
internal fun fileBase64(path: String?): String? {
    val file = path?.takeIf { it.isNotBlank() && !it.startsWith("http") }?.let(::File) ?: return null
    if (!file.isFile) return null
    return Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}

// --- cards -------------------------------------------------------------------------------------

// --- categories --------------------------------------------------------------------------------

// --- sets --------------------------------------------------------------------------------------

internal fun setChange(set: com.example.govori.data.SetEntity, operation: String) = SetPushChange(
    operation = operation,
    id = set.backendId,
    name = set.name,
    local_id = set.id,
    show_disabled_cards = set.showDisabledCards,
    click_card_behavior = set.clickCardBehavior,
    sync_version = set.syncVersion,
)

// --- set links ---------------------------------------------------------------------------------

// --- config ------------------------------------------------------------------------------------

// --- history and billing -----------------------------------------------------------------------

internal val cardDtoListType = object : TypeToken<List<ConversationMessageCardDto>>() {}.type
/**
 * Anonymous TypeToken subclasses keep the list element type at runtime, which Gson needs to build
 * typed lists despite erasure.
 */
internal val quickReplyListType = object : TypeToken<List<DialogueQuickReplyDto>>() {}.type
