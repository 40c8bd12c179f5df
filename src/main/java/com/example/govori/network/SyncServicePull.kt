/*
 * Converts server card, category and set records into change objects of the same kinds, field for
 * field. It also holds small shared pieces for applying remote data: the scope name, the per-kind
 * sets of local ids with waiting outbox events, and the deleted timestamp that a remote apply
 * action yields.
 */
package com.example.govori.network

import android.util.Log
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetCardCrossRef
import com.example.govori.data.SetCategoryCrossRef
import com.example.govori.data.SetEntity
import com.example.govori.data.toEntity
import com.example.govori.data.toHistoryEntity
import com.example.govori.outbox.OutboxType
import com.example.govori.utils.HistoryComboCard
import com.example.govori.utils.buildHistoryComboKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val SYNC_SCOPE = "group"

/**
 * No field is renamed or recomputed, so a change built from a full record keeps its sync_version
 * and deleted_at exactly.
 */
internal fun BackendCard.toChange() = CardChange(
    id = id, name = name, event_link = event_link, bg = bg, bg_class = bg_class, text_color = text_color,
    text_class = text_class, border = border, image_url = image_url, thumb_url = thumb_url, audio_url = audio_url,
    category_id = category_id, set_ids = set_ids, sort_order = sort_order, boost = boost,
    unavailable_now = unavailable_now, used_counter = used_counter, used_at = used_at, created_at = created_at,
    updated_at = updated_at, deleted_at = deleted_at, sync_version = sync_version,
)

internal fun BackendCategory.toChange() = CategoryChange(
    id = id, name = name, parent_id = parent_id, bg = bg, bg_class = bg_class, text_color = text_color,
    text_class = text_class, border = border, sort_order = sort_order, boost = boost, set_ids = set_ids,
    created_at = created_at, updated_at = updated_at, deleted_at = deleted_at, sync_version = sync_version,
)

/**
 * Card and category membership travel as id lists on the set, just as set_ids does on cards and
 * categories.
 */
internal fun BackendSet.toChange() = SetChange(
    id = id, name = name, sort_order = sort_order, card_ids = card_ids, category_ids = category_ids,
    show_disabled_cards = show_disabled_cards, cards_in_folders = cards_in_folders,
    click_card_behavior = click_card_behavior, created_at = created_at, updated_at = updated_at,
    deleted_at = deleted_at, sync_version = sync_version,
)

/** Local ids with an outbox event still waiting, per kind, so the resolver keeps their edits. */
internal class PendingLocal(val cards: Set<Int>, val categories: Set<Int>, val sets: Set<Int>)

/**
 * Only RESTORE clears the deletion. Any other action keeps the remote value as it is, null
 * included.
 */
internal fun deletedOf(action: RemoteApplyAction, remoteDeletedAt: String?): String? =
    if (action == RemoteApplyAction.RESTORE) null else remoteDeletedAt
