package com.example.govori.viewmodel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import com.example.govori.data.GroupIds
import com.example.govori.data.SetDao
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueDraft
import com.example.govori.messenger.MessengerConversationRepository
import com.example.govori.messenger.normalizeDialogueName
import com.example.govori.network.ChatCardCreateRequest
import com.example.govori.network.SyncService
import com.example.govori.services.Analytics
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val cardDao: CardDao,
    private val setDao: SetDao,
    private val prefs: PrefsManager,
    private val syncService: SyncService,
    val messengerConversationRepository: MessengerConversationRepository,
    private val appContext: Context
) : ViewModel() {
    private val _conversationError = MutableStateFlow<String?>(null)

    /**
     * Creates server cards for the proposed cards of a draft and swaps the
     * stored cards into the draft once they have been synced.
     */
    private suspend fun materializeProposedDraftCards(
        groupId: Int,
        draft: DialogueDraft
    ): DialogueDraft {
        if (GroupIds.isLocal(groupId)) return draft

        val cardsToCreate = (
            draft.cards.filter { it.proposed } +
            draft.quickReplies.flatMap { reply -> reply.cards.filter { it.proposed } }
        )
        if (cardsToCreate.isEmpty()) return draft

        // The stored active set id is tried as a local id first, then as a backend id; null when
        // neither matches.
        val activeRemoteSetId = prefs.activeSetId?.let { localSetId ->
            (setDao.getById(localSetId) ?: setDao.getByBackendId(groupId, localSetId))?.backendId
        }

        val createdBackendIdsByKey = buildMap {
            cardsToCreate.forEach { proposedCard ->
                val key = normalizeDialogueName(proposedCard.name)
                // Keys are normalized names, so proposed cards whose names normalize alike share
                // one server card, and names that normalize to empty are never sent.
                if (key.isEmpty() || containsKey(key)) return@forEach

                syncService.createChatCard(
                    groupId = groupId,
                    request = ChatCardCreateRequest(
                        display_name = proposedCard.name,
                        arasaac_id = proposedCard.arasaacId,
                        set_id = activeRemoteSetId
                    )
                ).getOrNull()?.card?.card_id?.let { backendId ->
                    put(key, backendId)
                    Analytics.report(Analytics.Event.CARD_CREATED, mapOf("source" to "dictation"))
                }
            }
        }

        // Skips the sync when every create failed.
        if (createdBackendIdsByKey.isEmpty()) return draft

        // Cards created above reach the local database only through this sync, so the lookups
        // below depend on it running first.
        syncService.syncIncrementalFromServer()

        // Cards the sync did not bring in are left out of this map, and their proposed cards stay
        // unchanged.
        val createdCardsByKey = createdBackendIdsByKey
            .mapNotNull { (key, backendId) ->
                cardDao.getByBackendId(groupId, backendId)?.let { card -> key to card }
            }
            .toMap()

        return draft.copy(
            cards = draft.cards.map { card -> createdCardsByKey.resolveProposedCard(card) },
            quickReplies = draft.quickReplies.map { reply ->
                reply.copy(cards = reply.cards.map { card -> createdCardsByKey.resolveProposedCard(card) })
            }
        )
    }

    private fun Map<String, CardEntity>.resolveProposedCard(card: DialogueCard): DialogueCard {
        if (!card.proposed) return card
        val resolved = get(normalizeDialogueName(card.name)) ?: return card
        return card.copy(
            id = resolved.id,
            name = resolved.name.ifBlank { card.name },
            image = resolved.thumbPath ?: resolved.imagePath ?: card.image,
            proposed = false
        )
    }

    fun repeatConversationMessage(message: ConversationMessage) {
        repeatHistoryMessage(message.historyId)
        playConversationMessage(message)
    }

    fun copyMessageText(message: ConversationMessage) {
        copyMessageText(message.displayText)
    }

    fun copyMessageText(rawText: String) {
        // Blank or whitespace-only text leaves the clipboard untouched.
        val text = rawText.trim()
        if (text.isEmpty()) return

        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return
        clipboard.setPrimaryClip(
            ClipData.newPlainText("Сообщение", text)
        )
    }

    fun deleteConversationMessage(
        conversationId: Int,
        message: ConversationMessage,
        actingProfileId: Int?
    ) {
        // The group is read before launching, so the delete targets the group active when it was
        // requested.
        val groupId = prefs.activeGroupId
        viewModelScope.launch {
            _conversationError.value = messengerConversationRepository.deleteMessage(
                groupId = groupId,
                conversationId = conversationId,
                message = message,
                actingProfileId = actingProfileId
            )
        }
    }

}
