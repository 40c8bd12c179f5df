package com.example.govori.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CardDao
import com.example.govori.data.GroupIds
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueDictationPlan
import com.example.govori.messenger.DialogueDictationQuickReply
import com.example.govori.messenger.DialogueQuickReply
import com.example.govori.messenger.LocalVirtualInterlocutor
import com.example.govori.messenger.MessengerConversationRepository
import com.example.govori.messenger.MessengerParticipantsSnapshot
import com.example.govori.messenger.dictationDraftCards
import com.example.govori.messenger.dictationDraftQuickReplies
import com.example.govori.network.SyncService
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    val cardDao: CardDao,
    private val prefs: PrefsManager,
    val syncService: SyncService,
    private val messengerConversationRepository: MessengerConversationRepository,
    private val messengerParticipants: StateFlow<MessengerParticipantsSnapshot>
) : ViewModel() {

    private val _dictationParsing = MutableStateFlow(false)
    private val _conversationError = MutableStateFlow<String?>(null)
    private val _typingPingAt = MutableStateFlow(0L)

    /** Подобрать карточки к фразе диктовки и передать готовый план в onReady. */
    fun planDictationCards(
        text: String,
        onReady: (
            plan: DialogueDictationPlan,
            cards: List<DialogueCard>,
            quickReplies: List<DialogueQuickReply>
        ) -> Unit
    ) {
        val safeText = text.trim()
        // Blank phrases are ignored, and only one dictation parse runs at a time; later calls
        // return without queuing while the flag is set.
        if (safeText.isEmpty() || _dictationParsing.value) return
        val groupId = prefs.getActiveGroupId()
        // Local groups are never sent to the server for card matching.
        if (GroupIds.isLocal(groupId)) return

        // The flag is raised before launching, so a second call made before the coroutine starts
        // is still rejected.
        _dictationParsing.value = true
        viewModelScope.launch {
            try {
                syncService.dictationCards(groupId, safeText).onSuccess { response ->
                    val plan = DialogueDictationPlan(
                        text = response.text?.takeIf { it.isNotBlank() } ?: safeText,
                        isQuestion = response.is_question,
                        cards = response.cards.orEmpty().map { dictationCardOf(it) },
                        quickReplies = response.quick_replies.orEmpty().map { reply ->
                            DialogueDictationQuickReply(
                                text = reply.text.orEmpty(),
                                cards = reply.cards.orEmpty().map { dictationCardOf(it) }
                            )
                        }
                    )
                    // Server card id -> local card of the active group
                    val entities = (plan.cards + plan.quickReplies.flatMap { it.cards })
                        .mapNotNull { it.serverCardId }
                        .distinct()
                        .mapNotNull { backendId ->
                            cardDao.getByBackendId(groupId, backendId)?.let { backendId to it }
                        }
                        .toMap()
                    // Cards and quick replies share one bubble id so their drafts belong to the
                    // same message. Millisecond time keeps ids unique between separate parses.
                    val bubbleId = "dictation-${System.currentTimeMillis()}"
                    onReady(
                        plan,
                        plan.dictationDraftCards(
                            bubbleId = bubbleId,
                            localCardIdFor = { entities[it]?.id },
                            imageFor = { localId ->
                                entities.values.firstOrNull { it.id == localId }?.let {
                                    // The thumbnail is preferred, and the full image is the
                                    // fallback.
                                    it.thumbPath ?: it.imagePath
                                }
                            }
                        ),
                        plan.dictationDraftQuickReplies(
                            bubbleId = bubbleId,
                            localCardIdFor = { entities[it]?.id },
                            imageFor = { localId ->
                                entities.values.firstOrNull { it.id == localId }?.let {
                                    it.thumbPath ?: it.imagePath
                                }
                            }
                        )
                    )
                }.onFailure { error ->
                    _conversationError.value = error.message?.takeIf { it.isNotBlank() }
                        ?: "Не удалось подобрать карточки к фразе"
                }
            } finally {
                // Cleared in finally so a thrown error or cancellation cannot leave dictation
                // blocked.
                _dictationParsing.value = false
            }
        }
    }

    fun pingConversationTyping(sender: String, conversationId: Int? = null) {
        // Device-local conversations never send typing pings.
        if (LocalVirtualInterlocutor.isDeviceLocalConversation(conversationId)) return
        val now = System.currentTimeMillis()
        // Typing pings are throttled to one per 2 seconds across all conversations. A ping at 10
        // 000 ms suppresses calls until 12 000 ms. The time is stored before posting, so a failed
        // post still counts.
        if (now - _typingPingAt.value < 2_000L) return
        _typingPingAt.value = now
        val groupId = prefs.getActiveGroupId()
        viewModelScope.launch {
            syncService.postChatTyping(
                groupId = groupId,
                sender = sender,
                isTyping = true,
                conversationId = conversationId
            )
        }
    }

    /** Пометить сообщения диалога как доставленные. */
    fun acknowledgeConversationDelivery(
        conversationId: Int,
        canPost: Boolean,
        messages: List<ConversationMessage>,
        viewerProfileId: Int? = null
    ) {
        val groupId = prefs.getActiveGroupId()
        // An explicit viewer profile overrides the current participant profile. Both it and the
        // group are read now, not inside the coroutine.
        val recipient = viewerProfileId ?: messengerParticipants.value.currentProfileId
        viewModelScope.launch {
            messengerConversationRepository.acknowledgeDelivery(
                groupId = groupId,
                conversationId = conversationId,
                canPost = canPost,
                recipientProfileId = recipient,
                messages = messages
            )
        }
    }

    /**
     * Trimmed text is spoken; sender and card ids come from the message itself.
     */
    fun playConversationMessage(message: ConversationMessage) {
        speakConversationPhrase(
            phrase = message.text.trim(),
            senderProfileId = message.senderProfileId,
            cardIds = message.cardIds
        )
    }


}
