/*
 * Sends the full content of the active local group to the server in one request, then its card
 * pictures. Live categories, sets, cards, their set links and history outside conversations are
 * read, paired with backend-id maps and packed together with the app settings into one payload.
 * The upload id and the record of pictures already sent are kept in prefs under a
 * server-group:local-group scope, so a retry reuses them. After a successful reply, the returned
 * id mappings are written back to local rows and pictures are sent card by card, with progress
 * published through _migrationProgress.
 */
package com.example.govori.network

import android.util.Base64
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads the whole active local group into the server group (`POST sync/full-upload`, idempotent
 * per upload id, which survives a retry), stores the server ids it hands back, then sends each
 * card's picture; cards whose picture did not go are counted in the report.
 */
suspend fun SyncService.pushAllLocalDataToServer(): Result<FullSyncReport?> = withContext(Dispatchers.IO) {
    // The server group is checked before sign-in, so with no server group the failure is "No
    // server group" even when signed out.
    val localGroupId = prefsManager.activeGroupId
    val serverGroupId = prefsManager.groupId
        ?: return@withContext Result.failure(Exception("No server group"))
    if (!prefsManager.isLoggedIn()) return@withContext Result.failure(Exception("Sign in required"))
    try {
        val categories = categoryDao.getAllList(localGroupId).filter { it.deletedAt == null }
        val sets = setDao.getAllList(localGroupId).filter { it.deletedAt == null }
        // Cards are read across all groups, then narrowed to this group and to rows that are not
        // soft-deleted.
        val cards = cardDao.getAllCardsAcrossGroups().filter { it.groupId == localGroupId && it.deletedAt == null }
        val setCategories = setDao.getAllSetCategoryCrossRefs(localGroupId)
        val setCards = setDao.getAllSetCardCrossRefs(localGroupId)
        // History rows tied to a conversation are left out of the upload.
        val history = historyDao.getAllHistoryList(localGroupId).filter { it.conversationId == null }
        // Maps from local id to backend id, with null for rows the server has not seen yet. Their
        // keys are exactly the live rows, which the link filters below rely on.
        val categoryBackend = categories.associate { it.id to it.backendId }
        val setBackend = sets.associate { it.id to it.backendId }
        val cardBackend = cards.associate { it.id to it.backendId }
        val payload = FullSyncUploadPayload(
            categories = categories.map { c ->
                FullSyncCategoryPayload(
                    local_id = c.id, backend_id = c.backendId, name = c.name, bg = c.bgColor, bg_class = c.bgClass,
                    text_color = c.textColor, text_class = c.textClass, border = c.borderWidth,
                    parent_local_id = c.parentId, parent_backend_id = c.parentId?.let { categoryBackend[it] },
                    sort_order = c.sortOrder, boost = c.boost,
                )
            },
            sets = sets.map { s ->
                val links = setCategories.filter { it.setId == s.id && it.deletedAt == null }
                // category_local_ids lists every live link, but category_backend_ids drops
                // categories that are not live or have no backend id, so it can be shorter.
                FullSyncSetPayload(
                    local_id = s.id, backend_id = s.backendId, name = s.name, sort_order = s.sortOrder,
                    show_disabled_cards = s.showDisabledCards, click_card_behavior = s.clickCardBehavior,
                    category_local_ids = links.map { it.categoryId },
                    category_backend_ids = links.mapNotNull { categoryBackend[it.categoryId] },
                )
            },
            cards = cards.map { c ->
                FullSyncCardPayload(
                    local_id = c.id, backend_id = c.backendId, name = c.name, event_link = c.eventLink, bg = c.bgColor,
                    bg_class = c.bgClass, text_color = c.textColor, text_class = c.textClass, border = c.borderWidth,
                    category_local_id = c.categoryId, category_backend_id = c.categoryId?.let { categoryBackend[it] },
                    sort_order = c.sortOrder, boost = c.boost, used_counter = c.usageCount, used_at = c.lastUsedAt,
                )
            },
            set_categories = setCategories.filter { it.deletedAt == null && it.setId in setBackend && it.categoryId in categoryBackend }.map {
                // The filter tests map keys, not values. A link is sent when both ends are live
                // rows, even if neither has a backend id yet; a link to soft-deleted set 5 is
                // dropped because 5 is not a key.
                FullSyncSetCategoryPayload(
                    set_local_id = it.setId, set_backend_id = setBackend[it.setId], category_local_id = it.categoryId,
                    category_backend_id = categoryBackend[it.categoryId], sort_order = it.sortOrder, boost = it.boost,
                )
            },
            set_cards = setCards.filter { it.deletedAt == null && it.setId in setBackend && it.cardId in cardBackend }.map {
                // Same key test as for set categories, with the card end checked against the live
                // cards.
                FullSyncSetCardPayload(
                    set_local_id = it.setId, set_backend_id = setBackend[it.setId], card_local_id = it.cardId,
                    card_backend_id = cardBackend[it.cardId], unavailable_now = it.unavailableInSet, order = it.sortOrder,
                    boost = it.boost, used_counter = it.usageCount, used_at = it.lastUsedAt,
                )
            },
            history = history.map { h ->
                val cardIds = h.cardIdsCsv.split(',').mapNotNull { it.trim().toIntOrNull() }
                // card_local_ids come from cardIdsCsv with non-integer parts skipped, so " 3, 7,x"
                // gives [3, 7]. card_backend_ids keeps only live cards that already have a backend
                // id.
                FullSyncHistoryPayload(
                    local_id = h.id, backend_id = h.backendId, set_local_id = h.setId, set_backend_id = h.setId?.let { setBackend[it] },
                    type = h.type, is_phrase = h.isPhrase, is_llm_generated = h.isLlmGenerated,
                    is_manually_edited = h.isManuallyEdited, text = h.text, card_local_ids = cardIds,
                    card_backend_ids = cardIds.mapNotNull { cardBackend[it] }, created_at = h.createdAt, updated_at = h.updatedAt,
                )
            },
            config = FullSyncConfigPayload(
                active_set_local_id = prefsManager.activeSetId,
                active_set_id = prefsManager.activeSetId?.let { setBackend[it] },
                cards_in_folders = prefsManager.showCategoriesOnMain,
                cards_scroll_by_screen = prefsManager.cardsScrollByScreen,
                cards_voice_provider = prefsManager.cardsVoiceProvider,
                cards_browser_voice = prefsManager.cardsBrowserVoice,
                cards_voice = prefsManager.cardsYandexVoice,
                show_disabled_cards = prefsManager.showDisabledCards,
                use_ai_phrase_generation = prefsManager.useAiPhraseGeneration,
                cards_delete_after_play = prefsManager.clearSelectedCardsOnPlay,
                close_category_on_card_selection = prefsManager.closeCategoryOnCardSelection,
                pattern_lock_enabled = prefsManager.requirePatternForAdmin,
                pattern_lock = prefsManager.patternLock.joinToString(","),
                communicator_tg_enabled = prefsManager.communicatorTgEnabled,
                communicator_tg_bot_token = prefsManager.communicatorTgBotToken,
                communicator_tg_chat_ids = prefsManager.communicatorTgChatIds,
                sync_version = prefsManager.configSyncVersion,
            ),
        )
        // The scope pairs the server and local group, for example "12:3". When it differs from the
        // stored scope, pending upload state is cleared so nothing from another group pair is
        // reused.
        val uploadScope = "$serverGroupId:$localGroupId"
        if (prefsManager.pendingFullUploadScope != uploadScope) {
            prefsManager.clearPendingFullUpload()
            prefsManager.pendingFullUploadScope = uploadScope
        }
        // A stored id is reused, so a retry after a failed or interrupted run sends the same
        // upload id. A new random id is stored only when none is pending.
        val uploadId = prefsManager.pendingFullUploadId ?: UUID.randomUUID().toString().also { prefsManager.pendingFullUploadId = it }
        // Progress shows the card total with zero done before the request goes out.
        _migrationProgress.value = MigrationProgress(running = true, cardsDone = 0, cardsTotal = cards.size)
        val response = checkSession(createApiService().syncFullUpload(FullSyncUploadRequest(payload, serverGroupId, uploadId)))
        val body = response.body()
        // Both HTTP success and success true in the body are required. The message prefers the
        // body's error, then serverMessage with the status code.
        if (!response.isSuccessful || body?.success != true) {
            return@withContext Result.failure(Exception(body?.error ?: serverMessage(response, "Full upload failed: HTTP ${response.code()}")))
        }
        // Mapping keys are local ids as text. A key that is not an integer, or that names a row no
        // longer present, is skipped; each other row is updated with its backend id.
        val mappings = body.mappings ?: FullSyncMappings()
        mappings.categories.forEach { (local, id) ->
            local.toIntOrNull()?.let { categoryDao.getById(it) }?.let { categoryDao.update(it.copy(backendId = id)) }
        }
        mappings.sets.forEach { (local, id) ->
            local.toIntOrNull()?.let { setDao.getById(it) }?.let { setDao.update(it.copy(backendId = id)) }
        }
        mappings.cards.forEach { (local, id) ->
            local.toIntOrNull()?.let { cardDao.getCardById(it) }?.let { cardDao.updateCard(it.copy(backendId = id)) }
        }
        // History is marked synced with its own updatedAt, rather than only receiving the backend
        // id.
        mappings.history.forEach { (local, id) ->
            local.toIntOrNull()?.let { historyDao.getHistoryById(it) }?.let { historyDao.markHistorySynced(it.id, id, it.updatedAt) }
        }
        // Runs after the mappings are stored, because uploadCardMedia rereads each card to get its
        // new backend id. Pending state is cleared only after this, so an earlier failure leaves
        // the upload id and the sent-picture record for the retry.
        val mediaFailed = uploadCardMedia(serverGroupId, cards.map { it.id })
        prefsManager.clearPendingFullUpload()
        // The server's failure count and the local one are added: 2 reported by the server plus 1
        // picture failing here gives 3.
        val report = (body.report ?: FullSyncReport()).let { it.copy(media_failed_cards = it.media_failed_cards + mediaFailed) }
        Result.success(report)
    } catch (e: Exception) {
        // Any exception becomes a failed Result, and the pending upload state is kept for the next
        // attempt.
        Result.failure(e)
    } finally {
        // Also runs after the failure return that follows the request, so the progress state is
        // reset on every outcome inside the try.
        _migrationProgress.value = MigrationProgress()
    }
}

/** Sends the pictures of the uploaded cards one card at a time; returns how many failed. */
private suspend fun SyncService.uploadCardMedia(serverGroupId: Int, cardIds: List<Int>): Int {
    var failed = 0
    // Progress is set to the index before each card is handled, so the first card reads 0 done.
    // Skipped cards advance it too.
    cardIds.forEachIndexed { index, localId ->
        _migrationProgress.value = MigrationProgress(running = true, cardsDone = index, cardsTotal = cardIds.size)
        // Cards already sent in an earlier attempt with the same scope are skipped and not counted
        // as failed. The same goes for cards missing from the database and cards with neither
        // picture file on disk.
        if (localId.toString() in prefsManager.pendingFullUploadMediaDone) return@forEachIndexed
        val card = cardDao.getCardById(localId) ?: return@forEachIndexed
        val image = localFileBase64(card.imagePath)
        val thumb = localFileBase64(card.thumbPath)
        if (image == null && thumb == null) return@forEachIndexed
        // The backend id comes from the reread row. A card without one counts as failed with no
        // request made. An exception, an HTTP or body failure, or a non-empty conflicts list also
        // gives false.
        val backendId = card.backendId
        val sent = backendId != null && runCatching {
            val change = CardPushChange(
                operation = "update", id = backendId, local_id = card.id, sync_version = card.syncVersion,
                image_base64 = image, thumb_base64 = thumb,
            )
            val response = pushSyncChanges(
                createApiService(),
                SyncPushRequest(changes = SyncPushChanges(cards = listOf(change)), group_id = serverGroupId),
            )
            response.isSuccessful && response.body()?.success == true && response.body()?.conflicts.isNullOrEmpty()
        }.getOrDefault(false)
        // Each success is recorded at once, so a run cut short resumes after the last card that
        // was sent.
        if (sent) prefsManager.markFullUploadMediaDone(localId) else failed += 1
    }
    // The stored count covers only cards attempted in this run, not those skipped as already done.
    prefsManager.setSnapshotMediaFailures(serverGroupId, failed)
    return failed
}

/**
 * Returns null for a null or blank path, a path starting with http, or a path that is not a
 * regular file. Otherwise the whole file is read into memory and encoded as Base64 without line
 * breaks.
 */
private fun localFileBase64(path: String?): String? {
    val file = path?.takeIf { it.isNotBlank() && !it.startsWith("http") }?.let(::File)?.takeIf { it.isFile } ?: return null
    return Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}
