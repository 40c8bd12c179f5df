/*
 * Serves a group's conversation list and keeps it in sync with the server. observe picks its
 * source by group kind: local groups read only from localVirtual, and server-backed groups merge
 * DAO rows with localVirtual's device-local rows. Any other group gets an empty list. refresh
 * fetches from the api, stores moderation rights, upserts every returned item and hides listed ids
 * that are missing from the response. Those DAO changes reach observers through the flow from
 * observe.
 */
package com.example.govori.messenger

import com.example.govori.data.GroupIds
import com.example.govori.data.MessengerDao
import com.example.govori.network.ConversationDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

class MessengerConversationsRepository(
    private val api: MessengerConversationsApi,
    private val dao: MessengerDao,
    private val localVirtual: LocalVirtualInterlocutorRepository,
) {
    /**
     * Replaced as a whole on each successful refresh. It keeps its previous value after a failure
     * and stays at defaults until the first success.
     */
    private val _moderationRights = MutableStateFlow(DialogueModerationRights())
    val moderationRights: StateFlow<DialogueModerationRights> = _moderationRights

    fun observe(groupId: Int): Flow<List<ConversationRow>> {
        if (GroupIds.isLocal(groupId)) {
            return localVirtual.observeList(groupId)
        }
        if (!GroupIds.isServerBacked(groupId)) {
            return flowOf(emptyList())
        }
        // Device-local ids are dropped from the DAO rows before localRows are added, so each such
        // conversation appears only once, taken from localVirtual.
        return combine(
            dao.observeConversations(groupId),
            localVirtual.observeDeviceLocalRows(groupId),
        ) { rows, localRows ->
            rows
                .filterNot { LocalVirtualInterlocutor.isDeviceLocalConversation(it.id) }
                .map { it.toRow() }
                .plus(localRows)
                .orderedForList()
        }
    }

    /**
     * Возвращает текст ошибки, если загрузка не удалась и в списке нет ни одного диалога,
     * иначе null.
     */
    suspend fun refresh(groupId: Int): String? {
        if (GroupIds.isLocal(groupId)) {
            localVirtual.ensure(groupId)
            return null
        }
        if (!GroupIds.isServerBacked(groupId)) return null
        // For example, if known is {1,2,3} and the response is {2,3,4}, then 2, 3 and 4 are
        // upserted and 1 is hidden unless it is device-local.
        return api.fetch(groupId).fold(
            onSuccess = { dto ->
                val items = dto.conversations ?: emptyList()
                val modMap = items.associate { item: ConversationDto ->
                    item.id to (item.can_moderate_profile_ids ?: emptyList())
                }
                _moderationRights.value = DialogueModerationRights(
                    accountCanModerate = dto.can_moderate,
                    profileIdsByConversation = modMap,
                )
                val known = dao.getListedConversationIds(groupId).toSet()
                items.forEach { item: ConversationDto ->
                    val existing = dao.getConversation(item.id)
                    dao.upsertConversation(item.toEntity(groupId, existing))
                }
                val remote = items.map { it.id }.toSet()
                known
                    .filterNot { it in remote }
                    .filterNot { LocalVirtualInterlocutor.isDeviceLocalConversation(it) }
                    .forEach { dao.hideConversationFromList(it) }
                null
            },
            onFailure = { e ->
                if (dao.getListedConversationIds(groupId).isNotEmpty()) {
                    // A failure is not reported while listed conversations exist, so the cached
                    // list stays on screen.
                    null
                } else {
                    // A null or blank exception message falls back to FALLBACK_LOAD_ERROR.
                    e.message?.takeIf { it.isNotBlank() } ?: FALLBACK_LOAD_ERROR
                }
            },
        )
    }

    private companion object {
        const val FALLBACK_LOAD_ERROR = "Не удалось загрузить диалоги."
    }
}
