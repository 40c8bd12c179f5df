package com.example.govori.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.domain.usecase.PromoteLocalVirtualInterlocutorUseCase
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.ConversationRow
import com.example.govori.messenger.ConversationVoice
import com.example.govori.messenger.DialogueArasaacResult
import com.example.govori.messenger.DialogueModerationRights
import com.example.govori.messenger.MessengerConversationRepository
import com.example.govori.messenger.MessengerConversationsRepository
import com.example.govori.messenger.ParticipantVoices
import com.example.govori.services.Analytics
import com.example.govori.utils.PrefsManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    private val prefs: PrefsManager,
    private val promoteLocalVirtualInterlocutor: PromoteLocalVirtualInterlocutorUseCase,
    private val messengerConversationsRepository: MessengerConversationsRepository,
    private val messengerConversationRepository: MessengerConversationRepository,
) : ViewModel() {

    private companion object

    /** Текст ошибки последнего обновления списка диалогов или null. */
    private val _conversationsError = MutableStateFlow<String?>(null)

    /** `false` до первой попытки обновить список диалогов. */
    private val _conversationsLoaded = MutableStateFlow(false)

    /**
     * 0 means no conversation is open. It is both the start value and what closing sets.
     */
    private val _openConversationId = MutableStateFlow(0)

    /** Сообщения открытого диалога — для ленты. */
    val conversationMessages: StateFlow<List<ConversationMessage>> = _conversationMessages.asStateFlow()

    /** Открытая беседа. */
    val openConversation: StateFlow<ConversationRow> = _openConversation.asStateFlow()

    /** Голоса участников беседы. */
    val conversationVoices: StateFlow<ParticipantVoices> = _conversationVoices.asStateFlow()

    /**
     * Null means no feed has been loaded for the open conversation. An empty list is a feed that
     * loaded with no messages. A switch and a close both set it back to null.
     */
    private val _readOnlyMessages = MutableStateFlow<List<ConversationMessage>?>(null)

    /** Лента диалога только для чтения. */
    val readOnlyMessages: StateFlow<List<ConversationMessage>?> = _readOnlyMessages.asStateFlow()

    /** Голос последнего сообщения беседы. */
    val lastConversationVoice: StateFlow<ConversationVoice> = _lastConversationVoice.asStateFlow()

    private val _conversationError = MutableStateFlow<String?>(null)

    /** Последняя ошибка диалога. */
    val conversationError: StateFlow<String?> = _conversationError.asStateFlow()

    private val _conversationSending = MutableStateFlow(false)

    /** Идёт отправка сообщения. */
    val conversationSending: StateFlow<Boolean> = _conversationSending.asStateFlow()

    /** Права модерации диалога. */
    val dialogueModerationRights: StateFlow<DialogueModerationRights> = _dialogueModerationRights.asStateFlow()

    /** Результаты поиска ARASAAC для диалога. */
    val arasaacResults: StateFlow<List<DialogueArasaacResult>> = _arasaacResults.asStateFlow()
    val arasaacLoading: StateFlow<Boolean> = _arasaacLoading.asStateFlow()

    /** Идёт создание карточки из диалога. */
    val creatingDialogueCard: StateFlow<Boolean> = _creatingDialogueCard.asStateFlow()

    /** Состояние диктовки. */
    val dictationRecording: StateFlow<Boolean> = _dictationRecording.asStateFlow()
    val dictationParsing: StateFlow<Boolean> = _dictationParsing.asStateFlow()

    /** Отметка времени сигнала набора текста. */
    val typingPingAt: StateFlow<Long> = _typingPingAt.asStateFlow()

    /** Обновляет список диалогов активной группы. */
    fun refreshMessengerConversations() {
        // The group is read when the call is made, so this refresh uses the group that was active
        // then, even if it changes while the coroutine runs.
        val groupId = prefs.activeGroupId
        viewModelScope.launch {
            // Ошибка повышения виртуального собеседника не мешает обновлению списка.
            runCatching { promoteLocalVirtualInterlocutor(groupId) }
            // refresh возвращает текст ошибки или null.
            _conversationsError.value = messengerConversationsRepository.refresh(groupId)
            // Set after every attempt, including a failed one. It means an attempt has finished,
            // not that it succeeded. The failure text is in the errors flow.
            _conversationsLoaded.value = true
        }
    }

    /** Открывает диалог и обновляет участников и список диалогов. */
    fun openConversation(conversationId: Int) {
        // Другой диалог — сбрасываем старую ленту.
        if (_openConversationId.value != conversationId) {
            _readOnlyMessages.value = null
            // Ошибка прошлого диалога не переезжает в новый.
            _conversationError.value = null
        }
        // Compare before assigning. The reset above only runs on a switch, so reopening the same
        // id keeps its feed and any error.
        _openConversationId.value = conversationId
        refreshMessengerParticipants()
        refreshMessengerConversations()
    }

    fun clearConversationError() {
        _conversationError.value = null
    }

    /** Закрывает открытый диалог. */
    fun closeConversation() {
        _openConversationId.value = 0
        _readOnlyMessages.value = null // лента закрытого диалога не остаётся
    }

    /** Загружает ленту диалога только для чтения. */
    fun refreshReadOnlyConversation(conversationId: Int) {
        // The group is read at call time, like in the conversation-list refresh.
        val groupId = prefs.activeGroupId
        viewModelScope.launch {
            messengerConversationRepository
                .loadReadOnlyMessages(groupId, conversationId)
                .onSuccess {
                    _readOnlyMessages.value = it
                    // Ошибка прошлой загрузки сбрасывается.
                    _conversationError.value = null
                }
                .onFailure { e ->
                    _conversationError.value = e.message?.takeIf { it.isNotBlank() }
                        ?: "Не удалось загрузить переписку."
                }
        }
    }

    /** Отправляет текстовое сообщение в диалог; пока идёт отправка, [conversationSending] равен true. */
    fun sendConversationText(
        conversationId: Int,
        senderProfileId: Int?,
        sender: String,
        text: String,
    ) {
        val groupId = prefs.activeGroupId
        // This is set before launch, so the UI shows sending at once, before the coroutine starts.
        _conversationSending.value = true
        viewModelScope.launch {
            val error = messengerConversationRepository.sendText(
                groupId = groupId,
                conversationId = conversationId,
                senderProfileId = senderProfileId,
                senderName = sender,
                text = text,
            )
            // A success writes null here, which clears any earlier error for this conversation.
            _conversationError.value = error
            // Событие только при успехе; текст сообщения в аналитику не попадает.
            if (error == null) {
                Analytics.report(Analytics.Event.DIALOG_MESSAGE_SENT, mapOf("kind" to "text"))
                // Озвучиваем отправленное сообщение голосом отправителя.
                speakConversationPhrase(text.trim(), senderProfileId)
            }
            // Reset only after the result, analytics and speech call are done, so the sending
            // state covers that whole sequence.
            _conversationSending.value = false
        }
    }

}
