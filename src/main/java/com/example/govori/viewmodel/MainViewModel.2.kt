package com.example.govori.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.api.ApiService
import com.example.govori.data.CardDao
import com.example.govori.data.CategoryDao
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.SetDao
import com.example.govori.data.repository.WorkspaceGroupsRepository
import com.example.govori.domain.repository.CardsRepository
import com.example.govori.domain.repository.SetsRepository
import com.example.govori.domain.usecase.AdoptServerAccountOnSignInUseCase
import com.example.govori.domain.usecase.MigrateLocalGroupToServerUseCase
import com.example.govori.domain.usecase.PromoteLocalVirtualInterlocutorUseCase
import com.example.govori.messenger.ConversationComposeSession
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.ConversationRow
import com.example.govori.messenger.ConversationVoice
import com.example.govori.messenger.DialogueArasaacResult
import com.example.govori.messenger.DialogueModerationRights
import com.example.govori.messenger.MessengerConversationRepository
import com.example.govori.messenger.MessengerConversationsRepository
import com.example.govori.messenger.MessengerParticipantsRepository
import com.example.govori.messenger.MessengerParticipantsSnapshot
import com.example.govori.messenger.MessengerSettings
import com.example.govori.messenger.MessengerSettingsRepository
import com.example.govori.messenger.ParticipantVoices
import com.example.govori.network.MessengerRealtimeClient
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.SelectedCardsDisplayPosition
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility
import com.example.govori.ui.theme.ThemeMode
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.TtsHelper
import com.example.govori.utils.scopedToActiveGroup
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

/**
 * Hilt-created ViewModel holding messenger, participant, dictation and display-setting state. The
 * flows built with stateIn use SharingStarted.Eagerly, so they start collecting when the ViewModel
 * is constructed and keep running until viewModelScope is cancelled, even when no UI collects
 * them. The message and open-conversation flows go through flatMapLatest, so a change of active
 * group or open conversation id cancels the previous repository observation before the new one
 * starts.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    val cardDao: CardDao,
    private val categoryDao: CategoryDao,
    val historyDao: CommunicatorHistoryDao,
    val setDao: SetDao,
    private val apiService: ApiService,
    val ttsHelper: TtsHelper,
    val prefs: PrefsManager,
    val syncService: SyncService,
    val outbox: OutboxDispatcher,
    val workspaceGroups: WorkspaceGroupsRepository,
    val migrateLocalGroupToServer: MigrateLocalGroupToServerUseCase,
    val adoptServerAccountOnSignIn: AdoptServerAccountOnSignInUseCase,
    private val promoteLocalVirtualInterlocutor: PromoteLocalVirtualInterlocutorUseCase,
    /** Серверные настройки мессенджера группы. */
    private val messengerSettingsRepository: MessengerSettingsRepository,
    /** Участники группы. */
    private val messengerParticipantsRepository: MessengerParticipantsRepository,
    /** Очередь диалогов группы. */
    private val messengerConversationsRepository: MessengerConversationsRepository,
    /** Лента и отправка открытого диалога. */
    private val messengerConversationRepository: MessengerConversationRepository,
    private val cardsRepository: CardsRepository,
    private val setsRepository: SetsRepository,
    /** Сборка ответа в диалоге. */
    val conversationCompose: ConversationComposeSession,
    /** Realtime-слой мессенджера. */
    val messengerRealtime: MessengerRealtimeClient,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    /**
     * This is an alias of viewModelScope, not of an Activity or Fragment lifecycle scope. Work
     * launched here survives configuration changes and is cancelled only when the ViewModel is
     * cleared.
     */
    val lifecycleScope: CoroutineScope = viewModelScope

    /** Настройки мессенджера активной группы. */
    val messengerSettings: StateFlow<MessengerSettings> = messengerSettingsRepository.settings
    /**
     * Starts false so the UI can tell whether messengerSettings has been fetched at least once
     * this session or may still hold its initial value.
     */
    private val _messengerSettingsLoaded = MutableStateFlow(false)

    /** Настройки мессенджера хоть раз загружены за сессию. */
    val messengerSettingsLoaded: StateFlow<Boolean> = _messengerSettingsLoaded.asStateFlow()

    // ── Участники группы ─────────────────────

    /** Снимок участников активной группы. */
    private val messengerParticipants: StateFlow<MessengerParticipantsSnapshot> = messengerParticipantsRepository.snapshot

    private val _participantsLoading = MutableStateFlow(false)
    /** Идёт загрузка участников активной группы. */
    private val participantsLoading: StateFlow<Boolean> = _participantsLoading.asStateFlow()

    private val _participantsError = MutableStateFlow<String?>(null)
    /** Текст последней ошибки загрузки участников; null — ошибки нет. */
    private val participantsError: StateFlow<String?> = _participantsError.asStateFlow()

    /** Участники, которые сейчас сохраняются. */
    private val _participantsSaving = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * Holds ids in a read-only Set, so marking or unmarking a participant means assigning a new
     * set. Adding an id that is already present gives an equal set and emits nothing.
     */
    val participantsSaving: StateFlow<Set<Int>> = _participantsSaving.asStateFlow()

    /** Активная группа, для которой загрузка участников завершилась без ошибки. */
    internal val _participantsSettledGroupId = MutableStateFlow<Int?>(null)

    /** Участники, у которых сейчас загружается фото. */
    private val _participantsPhotoUploading = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * Same rule as participantsSaving: change it by assigning a new set, and an unchanged set is
     * not re-emitted.
     */
    val participantsPhotoUploading: StateFlow<Set<Int>> = _participantsPhotoUploading.asStateFlow()

    // ── Очередь диалогов ──────
    //
    // Список привязан к активной группе через scopedToActiveGroup.

    /** Диалоги активной группы; пустой список до загрузки. */
    val messengerConversations: StateFlow<List<ConversationRow>> = prefs.scopedToActiveGroup { groupId ->
        messengerConversationsRepository.observeConversations(groupId)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _conversationsError = MutableStateFlow<String?>(null)
    /** Последняя ошибка загрузки очереди диалогов; null — всё хорошо. */
    val conversationsError: StateFlow<String?> = _conversationsError.asStateFlow()

    /** Очередь диалогов хоть раз успешно загружена. */
    private val _conversationsLoaded = MutableStateFlow(false)
    /**
     * Needed because messengerConversations also starts as an empty list. An empty list with this
     * false means the queue is not loaded yet; an empty list with this true means the group has no
     * conversations.
     */
    val conversationsLoaded: StateFlow<Boolean> = _conversationsLoaded.asStateFlow()

    /** Id диалога, открытого в чате; 0 — экран списка. */
    private val _openConversationId = MutableStateFlow(0)

    /** Лента открытого диалога; null — диалог не открыт или ещё не загружен. */
    private val conversationMessages: StateFlow<List<ConversationMessage>?> = combine(
        prefs.activeGroupIdFlow, _openConversationId
    ) { groupId, conversationId -> groupId to conversationId }
        .flatMapLatest { (groupId, conversationId) ->
            messengerConversationRepository.observeMessages(groupId, conversationId)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Открытый диалог; null — экран списка. */
    private val openConversation: StateFlow<ConversationRow?> = combine(
        prefs.activeGroupIdFlow, _openConversationId
    ) { groupId, conversationId -> groupId to conversationId }
        .flatMapLatest { (groupId, conversationId) ->
            messengerConversationRepository.observeConversation(groupId, conversationId)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Голоса участников активной группы для озвучки диалога. */
    private val conversationVoices: StateFlow<ParticipantVoices?> = prefs.activeGroupIdFlow
        .flatMapLatest { groupId ->
            messengerParticipantsRepository.observeVoices(groupId)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Снимок сообщений для гостевой read-only панели; null — снимка нет. */
    private val _readOnlyMessages = MutableStateFlow<List<ConversationMessage>?>(null)
    /**
     * Set independently of the open-conversation feed, so changing the open conversation id or the
     * active group leaves this snapshot as it is.
     */
    val readOnlyMessages: StateFlow<List<ConversationMessage>?> = _readOnlyMessages.asStateFlow()

    /** Голос последнего озвученного сообщения диалога; null — ещё не озвучивали или нет голоса. */
    private val _lastConversationVoice = MutableStateFlow<ConversationVoice?>(null)
    val lastConversationVoice: StateFlow<ConversationVoice?> = _lastConversationVoice.asStateFlow()

    /** Текст последней ошибки чата; null — ошибки нет. */
    private val _conversationError = MutableStateFlow<String?>(null)
    val conversationError: StateFlow<String?> = _conversationError.asStateFlow()

    /** Идёт отправка ответа. */
    private val _conversationSending = MutableStateFlow(false)
    val conversationSending: StateFlow<Boolean> = _conversationSending.asStateFlow()

    /** Права модерации диалога для текущей сессии. */
    private val dialogueModerationRights: StateFlow<DialogueModerationRights> = messengerConversationsRepository.moderationRights

    // ── Каталог пиктограмм ARASAAC ──

    /** Результаты поиска ARASAAC. */
    private val _arasaacResults = MutableStateFlow<List<DialogueArasaacResult>>(emptyList())
    private val arasaacResults: StateFlow<List<DialogueArasaacResult>> = _arasaacResults.asStateFlow()

    /** Идёт запрос к ARASAAC. */
    private val _arasaacLoading = MutableStateFlow(false)
    private val arasaacLoading: StateFlow<Boolean> = _arasaacLoading.asStateFlow()

    /** Идёт создание карточки диалога. */
    private val _creatingDialogueCard = MutableStateFlow(false)
    private val creatingDialogueCard: StateFlow<Boolean> = _creatingDialogueCard.asStateFlow()

    // ── Диктовка нового вопроса ──

    /** Идёт диктовка нового вопроса. */
    private val _dictationRecording = MutableStateFlow(false)
    val dictationRecording: StateFlow<Boolean> = _dictationRecording.asStateFlow()

    /** Идёт разбор распознанного вопроса. */
    private val _dictationParsing = MutableStateFlow(false)
    val dictationParsing: StateFlow<Boolean> = _dictationParsing.asStateFlow()

    /** Строка последнего поиска ARASAAC. */
    private var searchedArasaacToken = ""

    /**
     * Starts at 0L. StateFlow skips a value equal to the current one, so collectors see a new ping
     * only when a different value is stored.
     */
    private val _typingPingAt = MutableStateFlow(0L)
    val typingPingAt: StateFlow<Long> = _typingPingAt.asStateFlow()

    // ── Настройки отображения, начальные значения берутся из PrefsManager ──

    private val _cardClickBehavior = MutableStateFlow(prefs.cardClickBehavior)
    /**
     * Each display setting is read from PrefsManager once, when the ViewModel is created. A later
     * change to prefs made elsewhere does not reach these flows unless the matching
     * MutableStateFlow is updated too.
     */
    val cardClickBehavior: StateFlow<CardClickBehavior> = _cardClickBehavior.asStateFlow()

    private val _selectedCardsPosition = MutableStateFlow(prefs.selectedCardsPosition)
    val selectedCardsPosition: StateFlow<SelectedCardsDisplayPosition> = _selectedCardsPosition.asStateFlow()

    private val _selectedCardsVisibility = MutableStateFlow(prefs.selectedCardsVisibility)
    val selectedCardsVisibility: StateFlow<SelectedCardsDisplayVisibility> = _selectedCardsVisibility.asStateFlow()

    private val _themeMode = MutableStateFlow(prefs.themeMode)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _removeCardOnSecondClick = MutableStateFlow(prefs.removeCardOnSecondClick)
    val removeCardOnSecondClick: StateFlow<Boolean> = _removeCardOnSecondClick.asStateFlow()

    private val _closeCategoryOnCardSelection = MutableStateFlow(prefs.closeCategoryOnCardSelection)
    val closeCategoryOnCardSelection: StateFlow<Boolean> = _closeCategoryOnCardSelection.asStateFlow()

}
