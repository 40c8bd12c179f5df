package com.example.govori.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CardEntity
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueDraft
import com.example.govori.messenger.MessengerConversationRepository
import com.example.govori.messenger.buildDialogueSendPayload
import com.example.govori.services.Analytics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private val messengerConversationRepository =
        MessengerConversationRepository(app, repository, localAudioRepository)
    private val _conversationSending = MutableStateFlow(false)
    private val _conversationError = MutableStateFlow<String?>(null)

    fun submitConversationDraft(
        conversationId: Int,
        senderProfileId: Int?,
        sender: String,
        draft: DialogueDraft,
        groupCards: List<CardEntity>,
        inReplyToLocalId: Int? = null,
        onSent: () -> Unit
    ) {
        // The first card whose trimmed name is "?" serves as the unknown card for both payload
        // builds.
        val unknown = groupCards.firstOrNull { it.name.trim() == "?" }
        val unknownCard = unknown?.let { DialogueCard(it.id, it.name) }
        val sendPayload = buildDialogueSendPayload(draft, unknownCard)
        // This check runs on the draft before materialization, so an empty draft returns without
        // setting the sending flag or calling onSent.
        if (sendPayload.text.isBlank() && sendPayload.cards.isEmpty()) return

        // The group is read once, before the coroutine, so the send and the materialized cards
        // stay in the group active at submit time.
        val groupId = prefs.activeGroupId
        _conversationSending.value = true
        viewModelScope.launch {
            val materializedDraft = materializeProposedDraftCards(groupId, draft)
            // The payload is rebuilt because materialization can replace proposed cards, and only
            // the rebuilt payload is sent.
            val payload = buildDialogueSendPayload(materializedDraft, unknownCard)
            val editingHistoryId = draft.editingHistoryId
            // Any card at all makes the message "cards"; only a card-free payload counts as
            // "text".
            val kind = if (payload.cards.isNotEmpty()) "cards" else "text"
            val err = if (editingHistoryId == null) {
                messengerConversationRepository.sendDraft(
                    groupId = groupId,
                    conversationId = conversationId,
                    senderProfileId = senderProfileId,
                    sender = sender,
                    payload = payload,
                    messageKind = kind,
                    setId = prefs.activeSetId,
                    inReplyTo = inReplyToLocalId
                )
            } else {
                // Edits resolve against the messages currently loaded, so a message no longer in
                // that list yields the error text instead of an edit.
                val original = conversationMessages.value.orEmpty().firstOrNull { it.historyId == editingHistoryId }
                if (original == null) {
                    "Сообщение больше недоступно для правки."
                } else {
                    messengerConversationRepository.editMessage(
                        groupId = groupId,
                        conversationId = conversationId,
                        original = original,
                        senderProfileId = senderProfileId,
                        payload = payload
                    )
                }
            }
            // A successful send writes null here, which clears any earlier error.
            _conversationError.value = err
            if (err == null) {
                onSent()
                // Аналитика и озвучка — только для нового сообщения, не для правки.
                if (editingHistoryId == null) {
                    Analytics.report(Analytics.Event.DIALOG_MESSAGE_SENT, mapOf("kind" to kind))
                    speakConversationPhrase(payload.text, senderProfileId)
                }
            }
            // The flag is cleared only after the error and onSent are handled.
            _conversationSending.value = false
        }
    }

    /**
     * Отправка черновика в ленту: та же материализация карт и сборка payload, что в
     * [submitConversationDraft], но без беседы и профиля отправителя.
     * После успешной отправки фраза озвучивается.
     */
    fun submitFeedDraft(
        draft: DialogueDraft,
        groupCards: List<CardEntity>,
        onSent: () -> Unit
    ) {
        val unknown = groupCards.firstOrNull { it.name.trim() == "?" }
        val unknownCard = unknown?.let { DialogueCard(it.id, it.name) }
        val sendPayload = buildDialogueSendPayload(draft, unknownCard)
        if (sendPayload.text.isBlank() && sendPayload.cards.isEmpty()) return

        val groupId = prefs.activeGroupId
        // Feed sends share the sending flag and error state with conversation sends.
        _conversationSending.value = true
        viewModelScope.launch {
            val materializedDraft = materializeProposedDraftCards(groupId, draft)
            val payload = buildDialogueSendPayload(materializedDraft, unknownCard)
            val editHistoryId = draft.editingHistoryId
            val kind = if (payload.cards.isNotEmpty()) "cards" else "text"
            val err = if (editHistoryId == null) {
                // Feed messages carry no conversation or profile and always use the sender "user".
                messengerConversationRepository.sendDraft(
                    groupId = groupId,
                    conversationId = null,
                    senderProfileId = null,
                    sender = "user",
                    payload = payload,
                    messageKind = kind,
                    setId = prefs.activeSetId
                )
            } else {
                messengerConversationRepository.editFeedMessage(editHistoryId, payload)
            }
            _conversationError.value = err
            if (err == null) {
                onSent()
                if (editHistoryId == null) {
                    // Озвучиваем текст вместе с картами, кроме карты «?».
                    val phrase = payload.text
                    val cardIds = payload.cards
                        .filter { it.isQuestionMark.not() }
                        .mapNotNull { it.cardId }
                    speakConversationPhrase(
                        phrase = phrase,
                        senderProfileId = null,
                        cardIds = cardIds
                    )
                }
            }
            _conversationSending.value = false
        }
    }
}
