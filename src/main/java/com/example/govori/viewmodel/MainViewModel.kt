/*
 * Backs the communicator and messenger screens: it exposes StateFlows built from PrefsManager, the
 * DAOs and the messenger repositories, and its public methods launch coroutines that call
 * SyncService, the repositories and the DAOs, then write results or error texts back into private
 * MutableStateFlows. Most actions read prefs.activeGroupId once, when they are called, so work
 * already launched keeps that group even if the user switches groups before it ends. The chat
 * flows are keyed on the active group and the open conversation id, and re-subscribe through
 * flatMapLatest when either changes; openConversation and closeConversation drive the id. Before a
 * draft is sent, its proposed cards are created on the server, then an incremental sync runs and
 * the payload is rebuilt. Background sync runs in a separate SupervisorJob scope, guarded by an
 * AtomicBoolean and cancelled in onCleared.
 */
package com.example.govori.viewmodel

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.api.ApiService
import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryDao
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.GroupIds
import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity
import com.example.govori.data.repository.WorkspaceGroupsRepository
import com.example.govori.domain.model.Card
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
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueDictationCard
import com.example.govori.messenger.DialogueDictationPlan
import com.example.govori.messenger.DialogueDictationQuickReply
import com.example.govori.messenger.DialogueDraft
import com.example.govori.messenger.DialogueHistoryPhrase
import com.example.govori.messenger.DialogueModerationRights
import com.example.govori.messenger.DialogueQuickReply
import com.example.govori.messenger.LocalVirtualInterlocutor
import com.example.govori.messenger.MessengerConversationRepository
import com.example.govori.messenger.MessengerConversationsRepository
import com.example.govori.messenger.MessengerParticipantsRepository
import com.example.govori.messenger.MessengerParticipantsSnapshot
import com.example.govori.messenger.MessengerSettings
import com.example.govori.messenger.MessengerSettingsPatch
import com.example.govori.messenger.MessengerSettingsRepository
import com.example.govori.messenger.ParticipantVoiceChoice
import com.example.govori.messenger.ParticipantVoices
import com.example.govori.messenger.buildDialogueSendPayload
import com.example.govori.messenger.buildRepeatedHistory
import com.example.govori.messenger.canRepeatHistory
import com.example.govori.messenger.dialogueArasaacImageUrl
import com.example.govori.messenger.dialogueCardNameForToken
import com.example.govori.messenger.dialogueLookupComboKeys
import com.example.govori.messenger.dictationDraftCards
import com.example.govori.messenger.dictationDraftQuickReplies
import com.example.govori.messenger.normalizeDialogueName
import com.example.govori.messenger.parseDialogueCards
import com.example.govori.messenger.parseDialogueQuickReplies
import com.example.govori.messenger.resolveMessageVoice
import com.example.govori.network.ChatCardCreateRequest
import com.example.govori.network.DictationCardDto
import com.example.govori.network.MessengerRealtimeClient
import com.example.govori.network.MigrationProgress
import com.example.govori.network.StatsData
import com.example.govori.network.SyncProgress
import com.example.govori.network.SyncService
import com.example.govori.network.downloadImageToFile
import com.example.govori.network.speechToText
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.presentation.history.selectReusableHistoryPhrase
import com.example.govori.services.Analytics
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.ui.screens.SelectedCardsDisplayPosition
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility
import com.example.govori.ui.theme.ThemeMode
import com.example.govori.utils.AudioRecorder
import com.example.govori.utils.CardUsageTime
import com.example.govori.utils.HistoryComboCard
import com.example.govori.utils.InsertPosition
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.SentenceGenerator
import com.example.govori.utils.TtsHelper
import com.example.govori.utils.buildHistoryComboKey
import com.example.govori.utils.playConfiguredSpeech
import com.example.govori.utils.recordCardUsage
import com.example.govori.utils.scopedToActiveGroup
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Hilt-injected ViewModel; several dependencies are public or internal rather than private, so
 * screens and helpers in the same module can reach the DAOs, prefs, sync service and messenger
 * repositories directly.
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
    internal val messengerParticipantsRepository: MessengerParticipantsRepository,
    /** Очередь диалогов группы. */
    private val messengerConversationsRepository: MessengerConversationsRepository,
    /** Лента и отправка открытого диалога. */
    internal val messengerConversationRepository: MessengerConversationRepository,
    private val cardsRepository: CardsRepository,
    private val setsRepository: SetsRepository,
    /** Сборка ответа в диалоге. */
    val conversationCompose: ConversationComposeSession,
    /** Realtime-слой мессенджера. */
    val messengerRealtime: MessengerRealtimeClient,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    /**
     * Texts and intervals for the chat actions; the methods below write the same values as
     * literals instead of reading these names, so a changed value must be changed in both places.
     */
    private companion object {
        /**
         * Minimum gap between typing pings, the same 2 000 ms that pingConversationTyping checks
         * against.
         */
        const val TYPING_PING_INTERVAL_MS = 2_000L
        /**
         * Fallback error text for card creation when the failure carries no usable message.
         */
        const val CARD_CREATE_FAILED = "Не удалось создать карточку."

        // Delay before an ARASAAC search runs after typing pauses.
        const val ARASAAC_SEARCH_DEBOUNCE_MS = 280L
        /**
         * Fallback text when speech recognition fails without a message.
         */
        const val DICTATION_FAILED = "Не удалось распознать речь."

        // Dictation and card matching are only available on the server plan.
        const val DICTATION_SERVER_ONLY =
            "Преобразование речи в текст и подбор карточек работают на серверном тарифе — в локальном режиме они недоступны"
        /**
         * Fallback text when the server card plan for a dictated phrase fails without a message.
         */
        const val DICTATION_CARDS_FAILED = "Не удалось подобрать карточки к фразе"
        /**
         * Shown when the recorder cannot start.
         */
        const val MICROPHONE_UNAVAILABLE = "Микрофон недоступен."
        /**
         * Shown when RECORD_AUDIO is not granted; it is never requested here.
         */
        const val MICROPHONE_DENIED = "Нужно разрешение на запись звука."
        /**
         * Same string as the text kind sent as inputMode when a draft has no cards.
         */
        const val INPUT_MODE_TEXT = "text"
        /**
         * Same string as the cards kind sent as inputMode when a draft has at least one card.
         */
        const val INPUT_MODE_CARDS = "cards"

        /**
         * Window in which repeating the same history id again is ignored, as checked in
         * repeatHistoryMessage.
         */
        const val REPEAT_GUARD_MS = 1_500L
        /**
         * Text for an edit whose original message can no longer be found among the loaded
         * messages.
         */
        const val EDIT_TARGET_MISSING = "Сообщение больше не доступно для правки."
    }

    /**
     * Alias for viewModelScope, so coroutines started through it are cancelled with the ViewModel,
     * unlike those in applicationScope.
     */
    val lifecycleScope: CoroutineScope = viewModelScope

    /** Настройки мессенджера активной группы. */
    val messengerSettings: StateFlow<MessengerSettings> = messengerSettingsRepository.settings
    /**
     * False only while a server refresh is in flight; groups that are not server-backed set it
     * true at once in refreshMessengerSettings.
     */
    private val _messengerSettingsLoaded = MutableStateFlow(false)

    /** Настройки мессенджера хоть раз загружены за сессию. */
    val messengerSettingsLoaded: StateFlow<Boolean> = _messengerSettingsLoaded.asStateFlow()

    // ── Участники группы ─────────────────────

    /** Снимок участников активной группы. */
    val messengerParticipants: StateFlow<MessengerParticipantsSnapshot> = messengerParticipantsRepository.snapshot

    /**
     * Raised synchronously by refreshMessengerParticipants before its coroutine starts and lowered
     * after the repository returns.
     */
    private val _participantsLoading = MutableStateFlow(false)
    /** Идёт загрузка участников активной группы. */
    val participantsLoading: StateFlow<Boolean> = _participantsLoading.asStateFlow()

    /**
     * Internal so helpers in the module can write it; the participant refresh and the photo upload
     * overwrite it with whatever the repository returns, so a later call that returns null clears
     * an earlier message.
     */
    internal val _participantsError = MutableStateFlow<String?>(null)
    /** Текст последней ошибки загрузки участников; null — ошибки нет. */
    val participantsError: StateFlow<String?> = _participantsError.asStateFlow()

    /** Участники, которые сейчас сохраняются. */
    internal val _participantsSaving = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * Holds the profile ids with a save in flight; saveParticipant adds an id before launching its
     * coroutine.
     */
    val participantsSaving: StateFlow<Set<Int>> = _participantsSaving.asStateFlow()

    /** Активная группа, для которой загрузка участников завершилась без ошибки. */
    internal val _participantsSettledGroupId = MutableStateFlow<Int?>(null)

    /** Участники, у которых сейчас загружается фото. */
    private val _participantsPhotoUploading = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * Profile ids with a photo upload in flight; uploadParticipantPhoto adds the id before
     * launching and removes it once the upload has returned and the file delete has been tried.
     */
    val participantsPhotoUploading: StateFlow<Set<Int>> = _participantsPhotoUploading.asStateFlow()

    // ── Очередь диалогов ──────
    //
    // Список привязан к активной группе через scopedToActiveGroup.

    /** Диалоги активной группы; пустой список до загрузки. */
    val messengerConversations: StateFlow<List<ConversationRow>> = prefs.scopedToActiveGroup(
        MainViewModelMessengerConversations1(messengerConversationsRepository)
    ).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Replaced by each refreshMessengerConversations call with the value the repository returns,
     * so a successful refresh clears an older error.
     */
    private val _conversationsError = MutableStateFlow<String?>(null)
    /** Последняя ошибка загрузки очереди диалогов; null — всё хорошо. */
    val conversationsError: StateFlow<String?> = _conversationsError.asStateFlow()

    /** Очередь диалогов хоть раз успешно загружена. */
    private val _conversationsLoaded = MutableStateFlow(false)
    /**
     * Turns true after the first refresh attempt finishes, even one that returned an error text,
     * and nothing here sets it back to false.
     */
    val conversationsLoaded: StateFlow<Boolean> = _conversationsLoaded.asStateFlow()

    /** Id диалога, открытого в чате; 0 — экран списка. */
    private val _openConversationId = MutableStateFlow(0)

    /** Лента открытого диалога; null — диалог не открыт или ещё не загружен. */
    val conversationMessages: StateFlow<List<ConversationMessage>?> = combine(
        prefs.activeGroupIdFlow, _openConversationId, MainViewModelConversationMessages3
    ).flatMapLatest { key -> flow { emitConversationMessages(this, key) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Открытый диалог; null — экран списка. */
    val openConversation: StateFlow<ConversationRow?> = combine(
        prefs.activeGroupIdFlow, _openConversationId, MainViewModelOpenConversation3
    ).flatMapLatest { key -> flow { emitConversationObservation(this, key) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Голоса участников активной группы для озвучки диалога. */
    val conversationVoices: StateFlow<ParticipantVoices?> = prefs.activeGroupIdFlow
        .flatMapLatest { groupId -> flow { emitConversationVoices(this, groupId) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Снимок сообщений для гостевой read-only панели; null — снимка нет. */
    private val _readOnlyMessages = MutableStateFlow<List<ConversationMessage>?>(null)
    /**
     * Filled only by refreshReadOnlyConversation and set to null when a different conversation is
     * opened or the conversation is closed.
     */
    val readOnlyMessages: StateFlow<List<ConversationMessage>?> = _readOnlyMessages.asStateFlow()

    /** Голос последнего озвученного сообщения диалога; null — ещё не озвучивали или нет голоса. */
    private val _lastConversationVoice = MutableStateFlow<ConversationVoice?>(null)
    /**
     * Set by speakConversationPhrase before playback is launched, so it holds the chosen voice
     * even if playback then fails.
     */
    val lastConversationVoice: StateFlow<ConversationVoice?> = _lastConversationVoice.asStateFlow()

    /** Текст последней ошибки чата; null — ошибки нет. */
    private val _conversationError = MutableStateFlow<String?>(null)
    /**
     * Shared by every chat action: sending, editing, deleting, card creation, dictation and
     * read-only loading each overwrite it, so only the latest result is kept.
     */
    val conversationError: StateFlow<String?> = _conversationError.asStateFlow()

    /** Идёт отправка ответа. */
    private val _conversationSending = MutableStateFlow(false)
    /**
     * Raised by the send methods before their coroutine starts and lowered after the repository
     * result has been handled, on success and on error alike.
     */
    val conversationSending: StateFlow<Boolean> = _conversationSending.asStateFlow()

    /** Права модерации диалога для текущей сессии. */
    val dialogueModerationRights: StateFlow<DialogueModerationRights> = messengerConversationsRepository.moderationRights

    // ── Каталог пиктограмм ARASAAC ──

    /** Результаты поиска ARASAAC. */
    private val _arasaacResults = MutableStateFlow<List<DialogueArasaacResult>>(emptyList())
    /**
     * Replaced as a whole by each search and emptied as soon as a new query is accepted, so
     * results of the previous query are never shown for the new one.
     */
    val arasaacResults: StateFlow<List<DialogueArasaacResult>> = _arasaacResults.asStateFlow()

    /** Идёт запрос к ARASAAC. */
    private val _arasaacLoading = MutableStateFlow(false)
    /**
     * True only during the network request, not during the 280 ms wait before it.
     */
    val arasaacLoading: StateFlow<Boolean> = _arasaacLoading.asStateFlow()

    /** Идёт создание карточки диалога. */
    private val _creatingDialogueCard = MutableStateFlow(false)
    /**
     * Guard flag: createDialogueCard returns early while it is true, so only one card is created
     * at a time.
     */
    val creatingDialogueCard: StateFlow<Boolean> = _creatingDialogueCard.asStateFlow()

    // ── Диктовка нового вопроса ──

    /** Идёт диктовка нового вопроса. */
    private val _dictationRecording = MutableStateFlow(false)
    /**
     * True between a successful recorder start and the next toggle or onCleared;
     * toggleDialogueDictation reads it to decide whether a tap starts or stops recording.
     */
    val dictationRecording: StateFlow<Boolean> = _dictationRecording.asStateFlow()

    /** Идёт разбор распознанного вопроса. */
    private val _dictationParsing = MutableStateFlow(false)
    /**
     * Blocks overlapping planDictationCards calls; reset in a finally block so a failed request
     * does not leave it set.
     */
    val dictationParsing: StateFlow<Boolean> = _dictationParsing.asStateFlow()

    /** Запись диктовки в m4a-файл. */
    private val audioRecorder = AudioRecorder(appContext)

    /** Строка последнего поиска ARASAAC. */
    private var searchedArasaacToken = ""
    /**
     * Job of the pending search; cancelling it on each new query drops the older debounced request
     * before it can write its results.
     */
    private var arasaacSearchJob: Job? = null

    /**
     * Wall-clock milliseconds of the last typing ping; the initial 0 means the first ping always
     * passes the throttle.
     */
    private val _typingPingAt = MutableStateFlow(0L)
    /**
     * Read-only view of the last typing ping time for observers.
     */
    val typingPingAt: StateFlow<Long> = _typingPingAt.asStateFlow()

    // ── Настройки отображения, начальные значения берутся из PrefsManager ──

    private val _cardClickBehavior = MutableStateFlow(prefs.cardClickBehavior)
    /**
     * Each display setting starts from the value stored in PrefsManager; the matching setter
     * further down writes the flow and the preference together.
     */
    val cardClickBehavior: StateFlow<CardClickBehavior> = _cardClickBehavior.asStateFlow()

    private val _selectedCardsPosition = MutableStateFlow(prefs.selectedCardsPosition)
    /**
     * Where the selected cards are shown; starts from prefs and changes through
     * onSelectedCardsPositionChanged.
     */
    val selectedCardsPosition: StateFlow<SelectedCardsDisplayPosition> = _selectedCardsPosition.asStateFlow()

    private val _selectedCardsVisibility = MutableStateFlow(prefs.selectedCardsVisibility)
    /**
     * Whether the selected cards are shown; starts from prefs and changes through
     * onSelectedCardsVisibilityChanged.
     */
    val selectedCardsVisibility: StateFlow<SelectedCardsDisplayVisibility> = _selectedCardsVisibility.asStateFlow()

    private val _themeMode = MutableStateFlow(prefs.themeMode)
    /**
     * Theme mode; starts from prefs and changes through onThemeModeChanged.
     */
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _removeCardOnSecondClick = MutableStateFlow(prefs.removeCardOnSecondClick)
    /**
     * Whether a second click on a selected card removes it; starts from prefs.
     */
    val removeCardOnSecondClick: StateFlow<Boolean> = _removeCardOnSecondClick.asStateFlow()

    private val _closeCategoryOnCardSelection = MutableStateFlow(prefs.closeCategoryOnCardSelection)
    /**
     * Whether picking a card closes the open category; starts from prefs.
     */
    val closeCategoryOnCardSelection: StateFlow<Boolean> = _closeCategoryOnCardSelection.asStateFlow()

    /**
     * Backing flows whose read-only views are declared after the methods; Kotlin runs property
     * initializers in declaration order, so these must stay above those views.
     */
    private val _clearSelectedCardsOnPlay = MutableStateFlow(prefs.clearSelectedCardsOnPlay)
    private val _showCategoryNavigationPanel = MutableStateFlow(prefs.showCategoryNavigationPanel)
    private val _showStatusBar = MutableStateFlow(prefs.showStatusBar)
    private val _showNavigationBar = MutableStateFlow(prefs.showNavigationBar)
    /**
     * Cards picked for the current sentence; replaced by setSelectedCards and emptied when
     * playSelected completes and clearSelectedCardsOnPlay is set in prefs.
     */
    private val _selectedCards = MutableStateFlow<List<Card>>(emptyList())
    /**
     * In memory only: it starts false for each new ViewModel and feeds filteredCards.
     */
    private val _showAllCards = MutableStateFlow(false)
    /**
     * Card and category widths in dp, as floats read from prefs.
     */
    private val _cardWidthDp = MutableStateFlow(prefs.cardWidthDp)
    private val _categoryWidthDp = MutableStateFlow(prefs.categoryWidthDp)

    /**
     * Unlock pattern as a list of ints; updatePatternLock changes it together with prefs.
     */
    private val _patternLock = MutableStateFlow(prefs.patternLock)
    /**
     * Sort method from prefs; onCardSortMethodChanged only ever stores the custom order.
     */
    private val _cardSortMethod = MutableStateFlow(prefs.cardSortMethod)
    /**
     * Whether admin access needs the pattern; starts from prefs.
     */
    private val _requirePatternForAdmin = MutableStateFlow(prefs.requirePatternForAdmin)

    // ── Карточки активной группы ──

    val sortedCards: Flow<List<CardEntity>> = prefs.activeGroupIdFlow
        .flatMapLatest { groupId -> cardDao.cardsByIdFlow(groupId) }
        .map { cards -> cards.sortedWith(SortedCardsComparator) }
    /**
     * Recomputed whenever the sorted cards, the active set id or the show-all switch changes;
     * flatMapLatest cancels an unfinished emission as soon as a newer input arrives.
     */
    val filteredCards: Flow<List<CardEntity>> = combine(
        sortedCards, prefs.activeSetIdFlow, _showAllCards, MainViewModelFilteredCards1()
    ).flatMapLatest { input -> flow { emitFilteredCards(this, input) } }

    /**
     * 今のグループのメッセンジャー設定を端末から読み直し、サーバー管理のグループなら
     * サーバーからも取得する。
     */
    fun refreshMessengerSettings() {
        // The group id is captured first, so the server refresh targets the group that was active
        // when the call was made.
        val gid = prefs.activeGroupId
        // The device copy is reloaded on every call, for local and server-backed groups alike.
        messengerSettingsRepository.reloadFromDevice()
        // Groups that are not server-backed have nothing to fetch, so the loaded flag is set at
        // once and no coroutine starts.
        if (!GroupIds.isServerBacked(gid)) {
            _messengerSettingsLoaded.value = true
            return
        }
        // Reset before launching, so observers wait for the server result; it turns true again
        // once refreshFromServer returns.
        _messengerSettingsLoaded.value = false
        viewModelScope.launch {
            messengerSettingsRepository.refreshFromServer(gid)
            _messengerSettingsLoaded.value = true
        }
    }

    /** 今のグループのメッセンジャー設定に [patch] を適用する。 */
    fun updateMessengerSettings(patch: MessengerSettingsPatch) {
        // Captured before launch, so the patch applies to the group that was active when the user
        // made the change.
        val gid = prefs.activeGroupId
        viewModelScope.launch {
            messengerSettingsRepository.update(gid, patch)
        }
    }

    /** 今のグループのメンバー一覧を読み込む。 */
    fun refreshMessengerParticipants() {
        // Captured before launch; the settled group id written later is this value, not the group
        // active when the refresh ends.
        val gid = prefs.activeGroupId
        // Raised synchronously, so the loading state shows before the coroutine is scheduled.
        _participantsLoading.value = true
        viewModelScope.launch {
            // refresh returns an error text or null.
            val msg = messengerParticipantsRepository.refresh(gid)
            // Replaces any earlier error, so a null result clears it.
            _participantsError.value = msg
            // Records which group the finished refresh belonged to, whether or not it returned an
            // error text.
            _participantsSettledGroupId.value = gid
            // Lowered after the error and the settled group have been written, so observers never
            // see loading end with stale values.
            _participantsLoading.value = false
        }
    }

    /** 参加者の表示名を保存する。 */
    fun saveParticipantDisplayName(profileId: Int, displayName: String) {
        // The block gets the group id captured by saveParticipant, not one read when the save
        // runs.
        saveParticipant(profileId) { gid ->
            messengerParticipantsRepository.saveDisplayName(gid, profileId, displayName)
        }
    }

    /** 参加者の声を保存する。 */
    fun saveParticipantVoice(profileId: Int, choice: ParticipantVoiceChoice) {
        // Same pattern as the display name: the id is marked as saving, and the repository call
        // runs with the captured group.
        saveParticipant(profileId) { gid ->
            messengerParticipantsRepository.saveVoice(gid, profileId, choice)
        }
    }

    /** 参加者をグループのメンバーに入れる／外す。 */
    fun saveParticipantGroupMember(profileId: Int, isMember: Boolean) {
        // Adds or removes the profile from the group through the same saving path.
        saveParticipant(profileId) { gid ->
            messengerParticipantsRepository.saveGroupMember(gid, profileId, isMember)
        }
    }

    /**
     * 参加者の写真をアップロードする。結果の文言は [participantsError] に流す。
     */
    fun uploadParticipantPhoto(profileId: Int, userId: Int, photo: File) {
        // Fixed at call time, like the other participant actions.
        val gid = prefs.activeGroupId
        // Set plus Int builds a new set, so the StateFlow sees a different value and emits;
        // changing a set in place would not notify collectors.
        _participantsPhotoUploading.value = _participantsPhotoUploading.value + profileId
        viewModelScope.launch {
            // The upload result overwrites participantsError directly, so the result of this
            // upload replaces any older message.
            _participantsError.value =
                messengerParticipantsRepository.uploadPhoto(gid, profileId, userId, photo)
            // アップロードの成否にかかわらず一時ファイルは消す
            runCatching { photo.delete() }
            // Minus builds a new set without this id, mirroring the add before the launch.
            _participantsPhotoUploading.value = _participantsPhotoUploading.value - profileId
        }
    }

    /**
     * [block] を今のグループ ID で走らせ、返った文言を [participantsError] に流す。
     * 実行中は [profileId] を saving の集合に入れておく。
     */
    private fun saveParticipant(profileId: Int, block: suspend (Int) -> String?) {
        // Captured before launch so the save goes to the group active at call time.
        val gid = prefs.activeGroupId
        // The id is added here before launching; this method does not remove it itself, and the
        // saving state ends inside runSaveParticipant.
        _participantsSaving.value = _participantsSaving.value + profileId
        viewModelScope.launch {
            // The block, group and profile are handed on together, so the save and the error
            // reporting use the same group.
            runSaveParticipant(block, gid, profileId)
        }
    }

    /** Обновляет список диалогов активной группы. */
    fun refreshMessengerConversations() {
        // Read once, so the promotion and the refresh both use the same group.
        val groupId = prefs.activeGroupId
        viewModelScope.launch {
            // Ошибка повышения виртуального собеседника не мешает обновлению списка.
            runCatching { promoteLocalVirtualInterlocutor(groupId) }
            // refresh возвращает текст ошибки или null.
            _conversationsError.value = messengerConversationsRepository.refresh(groupId)
            // Set after the first finished attempt, whether or not refresh returned an error text.
            _conversationsLoaded.value = true
        }
    }

    /** Открывает диалог и обновляет участников и список диалогов. */
    fun openConversation(conversationId: Int) {
        // Другой диалог — сбрасываем старую ленту.
        if (_openConversationId.value != conversationId) {
            // The read-only snapshot belongs to the previous conversation and would otherwise show
            // under the new one.
            _readOnlyMessages.value = null
            // Ошибка прошлого диалога не переезжает в новый.
            _conversationError.value = null
        }
        // Written even when the id is unchanged; StateFlow ignores an equal value, so reopening
        // the same conversation keeps the current message flow and only the refreshes below run.
        _openConversationId.value = conversationId
        // Both refreshes use the active group and run as separate coroutines, with no order
        // between them.
        refreshMessengerParticipants()
        refreshMessengerConversations()
    }

    /**
     * Lets the UI dismiss the current chat error once it has been shown.
     */
    fun clearConversationError() {
        _conversationError.value = null
    }

    /** Закрывает открытый диалог. */
    fun closeConversation() {
        // 0 stands for the list screen; writing it re-keys the flows built with flatMapLatest,
        // which stops collecting the previous conversation.
        _openConversationId.value = 0
        _readOnlyMessages.value = null // лента закрытого диалога не остаётся
    }

    /** Загружает ленту диалога только для чтения. */
    fun refreshReadOnlyConversation(conversationId: Int) {
        // Captured before launch; this load does not change the open conversation id or the live
        // message flow.
        val groupId = prefs.activeGroupId
        viewModelScope.launch {
            // Success replaces the snapshot, failure keeps the old one; an exception with a blank
            // or missing message falls back to the fixed text.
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
        // Captured before launch so the message goes to the group active at call time.
        val groupId = prefs.activeGroupId
        // Raised synchronously, before the coroutine is scheduled.
        _conversationSending.value = true
        viewModelScope.launch {
            // sendText returns an error text, or null on success.
            val error = messengerConversationRepository.sendText(
                groupId = groupId,
                conversationId = conversationId,
                senderProfileId = senderProfileId,
                sender = sender,
                text = text,
            )
            // Replaces the chat error, so a successful send clears an earlier one.
            _conversationError.value = error
            // Событие только при успехе; текст сообщения в аналитику не попадает.
            if (error == null) {
                // The analytics payload carries only the kind, never the message text.
                Analytics.report(Analytics.Event.DIALOG_MESSAGE_SENT, mapOf("kind" to "text"))
                // Озвучиваем отправленное сообщение голосом отправителя.
                speakConversationPhrase(text.trim(), senderProfileId)
            }
            // Lowered after both success and error results.
            _conversationSending.value = false
        }
    }

    /**
     * Sends a new reply or, when the draft has editingHistoryId, edits that existing message;
     * onSent runs only when the repository returns no error.
     */
    fun submitConversationDraft(
        conversationId: Int,
        senderProfileId: Int?,
        sender: String,
        draft: DialogueDraft,
        groupCards: List<CardEntity>,
        inReplyToLocalId: Int? = null,
        onSent: () -> Unit
    ) {
        // The group's card whose trimmed name is exactly ? becomes the unknown card passed to
        // buildDialogueSendPayload; a group without one passes null.
        val unknown = groupCards.firstOrNull { it.name.trim() == "?" }
        val unknownCard = unknown?.let { DialogueCard(it.id, it.name) }
        // This first build runs on the draft before any card creation, only to check that there is
        // something to send.
        val sendPayload = buildDialogueSendPayload(draft, unknownCard)
        // An empty draft returns before the sending flag is raised or any coroutine starts.
        if (sendPayload.text.isBlank() && sendPayload.cards.isEmpty()) return

        // Captured before launch, so card creation and sending use the same group.
        val groupId = prefs.activeGroupId
        // Raised before launch and lowered after the result is handled.
        _conversationSending.value = true
        viewModelScope.launch {
            // Proposed cards are turned into real cards first, so the rebuilt payload carries
            // their ids instead of the proposals.
            val materializedDraft = materializeProposedDraftCards(groupId, draft)
            // The payload is rebuilt from the materialized draft with the same unknown card.
            val payload = buildDialogueSendPayload(materializedDraft, unknownCard)
            // A non-null value switches this call from sending to editing.
            val editingHistoryId = draft.editingHistoryId
            // cards when at least one card reached the payload, otherwise text; the value is sent
            // as the input mode and reported to analytics.
            val kind = if (payload.cards.isNotEmpty()) "cards" else "text"
            val err = if (editingHistoryId == null) {
                messengerConversationRepository.sendDraft(
                    groupId = groupId,
                    conversationId = conversationId,
                    senderProfileId = senderProfileId,
                    sender = sender,
                    payload = payload,
                    inputMode = kind,
                    setId = prefs.activeSetId,
                    inReplyToLocalId = inReplyToLocalId
                )
            } else {
                // The original is looked up in the message list currently held by
                // conversationMessages; if it is no longer there, the edit returns an error text
                // without calling the repository.
                val original = conversationMessages.value.orEmpty().firstOrNull { it.historyId == editingHistoryId }
                if (original == null) {
                    "Сообщение больше недоступно для правки."
                } else {
                    messengerConversationRepository.editMessage(
                        groupId = groupId,
                        conversationId = conversationId,
                        message = original,
                        actingProfileId = senderProfileId,
                        payload = payload
                    )
                }
            }
            // Replaces the chat error, so a successful send or edit clears an earlier one.
            _conversationError.value = err
            if (err == null) {
                // onSent runs for edits as well as new messages, and before analytics and speech.
                onSent()
                // Аналитика и озвучка — только для нового сообщения, не для правки.
                if (editingHistoryId == null) {
                    // Reports the same kind that was sent as the input mode.
                    Analytics.report(Analytics.Event.DIALOG_MESSAGE_SENT, mapOf("kind" to kind))
                    speakConversationPhrase(payload.text, senderProfileId)
                }
            }
            // Lowered on every path that reaches here, including a refused edit.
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
        // Same unknown-card lookup and empty check as in submitConversationDraft, so an empty
        // draft returns before any flag or coroutine.
        val unknown = groupCards.firstOrNull { it.name.trim() == "?" }
        val unknownCard = unknown?.let { DialogueCard(it.id, it.name) }
        val sendPayload = buildDialogueSendPayload(draft, unknownCard)
        if (sendPayload.text.isBlank() && sendPayload.cards.isEmpty()) return

        // Captured before launch, so materialization and sending use the same group.
        val groupId = prefs.activeGroupId
        _conversationSending.value = true
        viewModelScope.launch {
            // Proposed cards are created on the server first, as for conversation drafts.
            val materializedDraft = materializeProposedDraftCards(groupId, draft)
            val payload = buildDialogueSendPayload(materializedDraft, unknownCard)
            val editHistoryId = draft.editingHistoryId
            // Kind is decided from the rebuilt payload, so cards that became real still count.
            val kind = if (payload.cards.isNotEmpty()) "cards" else "text"
            val err = if (editHistoryId == null) {
                // Feed messages go out with no conversation, no sender profile and the fixed
                // sender user.
                messengerConversationRepository.sendDraft(
                    groupId = groupId,
                    conversationId = null,
                    senderProfileId = null,
                    sender = "user",
                    payload = payload,
                    inputMode = kind,
                    setId = prefs.activeSetId
                )
            } else {
                // A feed edit needs only the history id and the new payload; there is no lookup of
                // the original message.
                messengerConversationRepository.editFeedMessage(editHistoryId, payload)
            }
            // Replaces the chat error, so success clears an older one.
            _conversationError.value = err
            if (err == null) {
                onSent()
                if (editHistoryId == null) {
                    // Озвучиваем текст вместе с картами, кроме карты «?».
                    val phrase = payload.text
                    // Card ids are taken from payload cards that are not the question mark card;
                    // cards without an id are skipped.
                    val cardIds = payload.cards
                        .filter { it.isQuestionMark.not() }
                        .mapNotNull { it.cardId }
                    // Spoken with no sender profile, so resolveMessageVoice gets no participant
                    // voice.
                    speakConversationPhrase(
                        phrase = phrase,
                        senderProfileId = null,
                        cardIds = cardIds
                    )
                }
            }
            // Lowered after both outcomes.
            _conversationSending.value = false
        }
    }

    /**
     * Creates server cards for the proposed cards of a draft and swaps the
     * stored cards into the draft once they have been synced.
     */
    private suspend fun materializeProposedDraftCards(
        groupId: Int,
        draft: DialogueDraft
    ): DialogueDraft {
        // Local groups cannot create server cards, so the draft is returned unchanged and its
        // proposed cards stay proposed.
        if (GroupIds.isLocal(groupId)) return draft

        // Proposals are gathered from the main row and from every quick reply, so a name used in
        // both places is created once.
        val cardsToCreate = (
            draft.cards.filter { it.proposed } +
            draft.quickReplies.flatMap { reply -> reply.cards.filter { it.proposed } }
        )
        // Nothing proposed means no server call and no sync.
        if (cardsToCreate.isEmpty()) return draft

        // The active set id is first matched as a local id, then as a backend id in this group,
        // and only its backendId is sent; no active set or no match sends null.
        val activeRemoteSetId = prefs.activeSetId?.let { localSetId ->
            (setDao.getById(localSetId) ?: setDao.getByBackendId(groupId, localSetId))?.backendId
        }

        // Built as normalized name to backend id; only names whose creation succeeded get an
        // entry.
        val createdBackendIdsByKey = buildMap {
            cardsToCreate.forEach { proposedCard ->
                val key = normalizeDialogueName(proposedCard.name)
                if (key.isEmpty() || containsKey(key)) return@forEach

                // A failed request or a response without card_id is dropped without an error, so
                // that card stays proposed in the returned draft.
                syncService.createChatCard(
                    groupId = groupId,
                    request = ChatCardCreateRequest(
                        name = proposedCard.name,
                        arasaac_id = proposedCard.arasaacId,
                        set_id = activeRemoteSetId
                    )
                ).getOrNull()?.card?.card_id?.let { backendId ->
                    put(key, backendId)
                    // Counted once per successfully created card, with dictation as the source.
                    Analytics.report(Analytics.Event.CARD_CREATED, mapOf("source" to "dictation"))
                }
            }
        }

        // Nothing was created, so the sync and the lookups are skipped.
        if (createdBackendIdsByKey.isEmpty()) return draft

        // The incremental sync brings the new cards into the local database, which the lookup by
        // backend id below depends on.
        syncService.syncIncrementalFromServer()

        // A created card still missing locally after the sync is left out, so its proposal remains
        // in the draft.
        val createdCardsByKey = createdBackendIdsByKey
            .mapNotNull { (key, backendId) ->
                cardDao.getByBackendId(groupId, backendId)?.let { card -> key to card }
            }
            .toMap()

        // The main row and each quick reply go through the same map, so a name shared between them
        // resolves to the same local card.
        return draft.copy(
            cards = draft.cards.map { card -> createdCardsByKey.resolveProposedCard(card) },
            quickReplies = draft.quickReplies.map { reply ->
                reply.copy(cards = reply.cards.map { card -> createdCardsByKey.resolveProposedCard(card) })
            }
        )
    }

    /**
     * Swaps one proposed card for the created local card with the same normalized name.
     */
    private fun Map<String, CardEntity>.resolveProposedCard(card: DialogueCard): DialogueCard {
        // Cards that are not proposed come back as they are.
        if (!card.proposed) return card
        // A proposal whose name has no created card also comes back unchanged.
        val resolved = get(normalizeDialogueName(card.name)) ?: return card
        // The image prefers the local thumbnail, then the full image, then the proposal's own
        // image; a blank local name keeps the proposal's name.
        return card.copy(
            cardId = resolved.id,
            name = resolved.name.ifBlank { card.name },
            image = resolved.thumbPath ?: resolved.imagePath ?: card.image,
            proposed = false
        )
    }

    /**
     * Adds a repeated history entry and speaks the message; repeatHistoryMessage ignores ids of
     * zero or below and quick repeats, but playback still happens in those cases.
     */
    fun repeatConversationMessage(message: ConversationMessage) {
        repeatHistoryMessage(message.historyId)
        playConversationMessage(message)
    }

    /**
     * Copies the text the message shows, not its raw text field.
     */
    fun copyMessageText(message: ConversationMessage) {
        copyMessageText(message.displayText)
    }

    /**
     * Text that is empty after trimming is not copied.
     */
    fun copyMessageText(rawText: String) {
        val text = rawText.trim()
        if (text.isEmpty()) return

        // Without a clipboard service the call ends silently.
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return
        // Sets the copied text as a plain-text clip labelled Сообщение, replacing the current
        // clip.
        clipboard.setPrimaryClip(
            ClipData.newPlainText("Сообщение", text)
        )
    }

    /**
     * Deletes one message as the acting profile.
     */
    fun deleteConversationMessage(
        conversationId: Int,
        message: ConversationMessage,
        actingProfileId: Int?
    ) {
        // Captured before launch so the delete targets the group active at call time.
        val groupId = prefs.activeGroupId
        viewModelScope.launch {
            // The result replaces the chat error; null clears it.
            _conversationError.value = messengerConversationRepository.deleteMessage(
                groupId = groupId,
                conversationId = conversationId,
                message = message,
                actingProfileId = actingProfileId
            )
        }
    }

    /** Ищет пиктограммы Arasaac по токену; при токене короче двух символов сбрасывает результаты. */
    fun searchDialogueArasaac(token: String) {
        // Queries are compared after trimming, so surrounding spaces never trigger a new search.
        val query = token.trim()
        // Fewer than two characters cancels the pending search and forgets the token, so typing
        // the same longer query again later searches again.
        if (query.length < 2) {
            arasaacSearchJob?.cancel()
            searchedArasaacToken = ""
            _arasaacResults.value = emptyList()
            _arasaacLoading.value = false
            return
        }
        // The same query (ignoring case) has already been searched.
        if (query.equals(searchedArasaacToken, ignoreCase = true)) return
        // Remembered before the wait, so createDialogueCard names a card after the last accepted
        // query even while its search is still pending.
        searchedArasaacToken = query
        // Cancels the previous query's job before starting a new one.
        arasaacSearchJob?.cancel()
        // Cleared at once so results for the previous query do not stay on screen.
        _arasaacResults.value = emptyList()
        arasaacSearchJob = viewModelScope.launch {
            // Debounce: a new query within 280 ms cancels this job before any request, e.g. typing
            // ко and then кот quickly sends only кот.
            delay(280)
            _arasaacLoading.value = true
            // A failed search yields an empty list, the same as no matches.
            val raw = syncService.searchArasaac(query).getOrDefault(emptyList())
            // The server's local image URL is preferred; a blank or missing one falls back to a
            // URL built from the pictogram id, and the label is the first non-blank keyword or
            // empty.
            val mapped = raw.map { dto ->
                val imageUrl = dto.local_image_url?.takeIf { it.isNotBlank() }
                    ?: dialogueArasaacImageUrl(dto._id)
                val keyword = dto.keywords.orEmpty()
                    .firstNotNullOfOrNull { it.keyword?.takeIf { kw -> kw.isNotBlank() } }
                    .orEmpty()
                DialogueArasaacResult(
                    id = dto._id,
                    imageUrl = imageUrl,
                    label = keyword
                )
            }
            // Results and loading are written together once the request has returned.
            _arasaacResults.value = mapped
            _arasaacLoading.value = false
        }
    }

    /** Создаёт карточку сразу, без запроса названия. */
    fun createDialogueCard(
        item: DialogueArasaacResult,
        onCreated: (DialogueCard) -> Unit
    ) {
        // The card name comes from the last accepted search token, not from the pictogram label;
        // with no usable name nothing is created and onCreated is not called.
        val fallbackName = dialogueCardNameForToken(searchedArasaacToken)
        if (fallbackName.isEmpty()) return
        // A creation already in progress makes this tap do nothing.
        if (_creatingDialogueCard.value) return
        val groupId = prefs.activeGroupId
        // Raised before the local or server branch; both paths lower it again.
        _creatingDialogueCard.value = true
        // Local groups create the card on the device instead of calling the server.
        if (GroupIds.isLocal(groupId)) {
            createLocalDialogueCard(item, fallbackName, onCreated)
            return
        }
        viewModelScope.launch {
            val localSetId = prefs.activeSetId
            // Same active-set resolution as in materializeProposedDraftCards: local id first, then
            // backend id.
            val parentBackendId = localSetId?.let { l -> setDao.getById(l) ?: setDao.getByBackendId(groupId, l) }?.backendId
            val result = syncService.createChatCard(
                groupId = groupId,
                request = ChatCardCreateRequest(
                    name = fallbackName,
                    arasaac_id = item.id,
                    set_id = parentBackendId
                )
            )
            // On failure the flag is lowered, onCreated is not called, and the message or the
            // fixed text becomes the chat error.
            if (result.isFailure) {
                _conversationError.value = result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                    ?: "Не удалось создать карточку."
                _creatingDialogueCard.value = false
                return@launch
            }
            val response = result.getOrThrow()
            // The sync runs before the local lookup so the new card can be found by backend id.
            syncService.syncIncrementalFromServer()
            Analytics.report(Analytics.Event.CARD_CREATED, mapOf("source" to "dialogue"))
            // If the card is still missing locally, it is reported with a null local id.
            val local = response.card?.card_id?.let { backendId ->
                cardDao.getByBackendId(groupId, backendId)
            }
            // The name falls back to the token-based name when the server returns an empty one,
            // and the image falls back to the server's image when there is no local file.
            onCreated(
                DialogueCard(
                    cardId = local?.id,
                    name = response.card?.name?.takeIf { it.isNotEmpty() } ?: fallbackName,
                    image = local?.thumbPath ?: local?.imagePath ?: response.card?.image
                )
            )
            // Lowered only after onCreated has run.
            _creatingDialogueCard.value = false
        }
    }

    /**
     * Создание карточки из результата ARASAAC (по тапу).
     * Если такая карточка уже есть в ТЕКУЩЕЙ группе (по имени, без учёта регистра) —
     * переиспользуем её.
     */
    private fun createLocalDialogueCard(
        item: DialogueArasaacResult,
        name: String,
        onCreated: (DialogueCard) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val gid = prefs.activeGroupId
                // Reuse is by trimmed name ignoring case among cards of the active group without a
                // deletedAt, e.g. an existing card Кот followed by a space matches the name кот
                // and nothing is downloaded.
                val existing = cardDao.getAllCardsList(gid).firstOrNull {
                    it.deletedAt == null && it.name.trim().equals(name, ignoreCase = true)
                }
                val saved = if (existing != null) {
                    // The preview prefers the thumbnail over the full image.
                    val preview = existing.thumbPath ?: existing.imagePath
                    DialogueCard(existing.id, existing.name, preview)
                } else {
                    // The file name has the pictogram id and current milliseconds, so downloading
                    // the same pictogram again does not reuse the earlier file name.
                    val thumb = syncService.downloadImageToFile(
                        item.imageUrl, "arasaac_${item.id}_${System.currentTimeMillis()}"
                    )
                    // These early returns still pass through finally, which lowers the creating
                    // flag; onCreated is not called.
                    if (thumb == null) { _conversationError.value = "Не удалось создать карточку."; return@launch }
                    // The downloaded file serves as both image and thumbnail, and the card has no
                    // backend id.
                    val card = Card(name = name, imagePath = thumb, thumbPath = thumb, backendId = null)
                    val newId = cardsRepository.saveCard(card).toInt()
                    // A non-positive id from saveCard counts as failure.
                    if (newId <= 0) { _conversationError.value = "Не удалось создать карточку."; return@launch }
                    Analytics.report(Analytics.Event.CARD_CREATED, mapOf("source" to "dialogue"))
                    val activeId = prefs.activeSetId
                    if (activeId != null) {
                        // Adding to the active set is best effort; a failure there still reports
                        // the card as created.
                        runCatching { setsRepository.addNewCardToSet(activeId, newId, null, InsertPosition.MIDDLE, 0) }
                    }
                    DialogueCard(newId, name, thumb)
                }
                // Called for both a reused and a new card, with the same DialogueCard shape.
                onCreated(saved)
            } finally {
                // Lowered on every path, including exceptions.
                _creatingDialogueCard.value = false
            }
        }
    }

    /** Есть ли уже разрешение на запись звука. */
    fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Each call toggles: the first starts recording to a cache file, the next stops it and sends
     * the audio for recognition, and onRecognized gets the text on success.
     */
    fun toggleDialogueDictation(onRecognized: (String) -> Unit) {
        // Local groups are refused with an error text before any recording.
        if (GroupIds.isLocal(prefs.activeGroupId)) {
            _conversationError.value = "Преобразование речи в текст и подбор карточек работают на серверном тарифе — в локальном режиме они недоступны"
            return
        }

        // A debug text from PrefsManager, when set, skips recording and goes straight to
        // onRecognized.
        PrefsManager.getDebugRecognizedText()?.let {
            onRecognized(it)
            return
        }

        if (_dictationRecording.value) {
            // The recorder is stopped before the flag is lowered; a missing or empty file ends
            // this round with no request and no error text.
            val file = audioRecorder.stop()
            _dictationRecording.value = false
            if (file == null || !file.exists() || file.length() == 0L) return
            viewModelScope.launch {
                // Recognized text goes to onRecognized; a failure becomes the chat error, or the
                // fixed text when the message is blank.
                syncService.speechToText(file)
                    .onSuccess { text -> onRecognized(text) }
                    .onFailure {
                        _conversationError.value =
                            it.message?.takeIf(String::isNotBlank) ?: "Не удалось распознать речь."
                    }
                // The recording is deleted after recognition, whichever way it ended.
                file.delete()
            }
            return
        }

        // The permission is only checked here, never requested; without it an error text is shown.
        val hasPermission = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            _conversationError.value = "Нужно разрешение на запись звука."
            return
        }

        // A fixed name in the cache directory, so every recording uses the same path.
        val file = File(appContext.cacheDir, "dialogue-dictation.m4a")
        // The flag is raised only if the recorder actually started.
        if (audioRecorder.start(file)) {
            _dictationRecording.value = true
        } else {
            _conversationError.value = "Микрофон недоступен."
        }
    }

    /**
     * Null name and unit text become empty strings; the other fields pass through unchanged.
     */
    private fun dictationCardOf(dto: DictationCardDto): DialogueDictationCard = DialogueDictationCard(
        serverCardId = dto.card_id,
        name = dto.name.orEmpty(),
        unitText = dto.unit_text.orEmpty(),
        wordIndex = dto.word_index,
        wordCount = dto.word_count,
        arasaacId = dto.arasaac_id,
        image = dto.image,
    )

    /** Подобрать карточки к фразе диктовки и передать готовый план в onReady. */
    fun planDictationCards(
        text: String,
        onReady: (
            plan: DialogueDictationPlan,
            cards: List<DialogueCard>,
            quickReplies: List<DialogueQuickReply>
        ) -> Unit
    ) {
        // Blank text, a plan already in progress or a local group ends the call silently, with no
        // error text.
        val safeText = text.trim()
        if (safeText.isEmpty() || _dictationParsing.value) return
        val groupId = prefs.activeGroupId
        if (GroupIds.isLocal(groupId)) return

        // Raised before launch; the finally block lowers it.
        _dictationParsing.value = true
        viewModelScope.launch {
            try {
                // The server may rewrite the phrase; a blank rewritten text falls back to the
                // trimmed input.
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
                    // One prefix per plan, passed as keyPrefix to both builders, so the cards and
                    // quick replies of one dictation share it while each call gets a new one.
                    val bubbleId = "dictation-${System.currentTimeMillis()}"
                    onReady(
                        plan,
                        dictationDraftCards(
                            plan,
                            keyPrefix = bubbleId,
                            localCardId = { entities[it]?.id },
                            imageByLocalId = { localId ->
                                entities.values.firstOrNull { it.id == localId }?.let {
                                    // The image is found by local id through a scan over the
                                    // mapped cards, preferring the thumbnail.
                                    it.thumbPath ?: it.imagePath
                                }
                            }
                        ),
                        dictationDraftQuickReplies(
                            plan,
                            keyPrefix = bubbleId,
                            localCardId = { entities[it]?.id },
                            imageByLocalId = { localId ->
                                entities.values.firstOrNull { it.id == localId }?.let {
                                    // Same image rule for quick reply cards as for the main cards.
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
                // Lowered whether the request succeeded, failed or threw.
                _dictationParsing.value = false
            }
        }
    }

    /**
     * Sends a typing signal, throttled to one every 2 000 ms across all conversations.
     */
    fun pingConversationTyping(sender: String, conversationId: Int? = null) {
        // Device-local conversations have no server side, so no ping is sent.
        if (LocalVirtualInterlocutor.isDeviceLocalConversation(conversationId)) return
        val now = System.currentTimeMillis()
        // e.g. pings at 10 000 and 11 500 ms: the second is dropped since 1 500 is below 2 000,
        // while one at 12 000 passes.
        if (now - _typingPingAt.value < 2_000L) return
        // Stored before the request, so a failed request still counts against the throttle.
        _typingPingAt.value = now
        val groupId = prefs.activeGroupId
        viewModelScope.launch {
            // Only isTyping true is ever posted here.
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
        // Captured before launch, like the other chat actions.
        val groupId = prefs.activeGroupId
        // Without an explicit viewer, the current profile is taken from the latest participant
        // snapshot at call time.
        val recipient = viewerProfileId ?: messengerParticipants.value.currentProfileId
        viewModelScope.launch {
            messengerConversationRepository.acknowledgeDelivery(
                groupId = groupId,
                conversationId = conversationId,
                canPost = canPost,
                viewerProfileId = recipient,
                messages = messages
            )
        }
    }

    /**
     * Speaks the message text with its sender's voice and its card ids; text that is empty after
     * trimming plays nothing.
     */
    fun playConversationMessage(message: ConversationMessage) {
        speakConversationPhrase(
            phrase = message.text.trim(),
            senderProfileId = message.senderProfileId,
            cardIds = message.cardIds
        )
    }

    private fun speakConversationPhrase(
        phrase: String,
        senderProfileId: Int?,
        cardIds: List<Int> = emptyList()
    ) {
        // Callers pass trimmed text, so whitespace-only phrases end here too.
        if (phrase.isEmpty()) return
        // Voices come from the snapshot in conversationVoices; while that is null,
        // resolveMessageVoice gets null for the sender.
        val voices = conversationVoices.value
        val voice = resolveMessageVoice(
            voices?.of(senderProfileId),
            syncService.isYandexSpeechEnabled()
        )
        // Stored before playback is launched.
        _lastConversationVoice.value = voice
        // True only when the sender is the interlocutor profile of the active group's local
        // virtual interlocutor; no sender or no such ids gives false.
        val isMine = senderProfileId?.let {
            LocalVirtualInterlocutor.ids(prefs.activeGroupId)?.interlocutorProfileId == it
        } ?: false
        viewModelScope.launch {
            // Playback runs in viewModelScope and stops if the ViewModel is cleared.
            playConversationPhrase(voice, phrase, cardIds, isMine)
        }
    }

    /**
     * Read-only views of the backing flows declared near the top; moving them above those fields
     * would read them before they are initialized.
     */
    val clearSelectedCardsOnPlay = _clearSelectedCardsOnPlay.asStateFlow()
    val showCategoryNavigationPanel = _showCategoryNavigationPanel.asStateFlow()
    val showStatusBar = _showStatusBar.asStateFlow()
    val showNavigationBar = _showNavigationBar.asStateFlow()
    val selectedCards = _selectedCards.asStateFlow()
    val showAllCards = _showAllCards.asStateFlow()
    /**
     * Taken straight from prefs, not copied into a local flow.
     */
    val activeSetIdFlow = prefs.activeSetIdFlow
    val cardWidthDp = _cardWidthDp.asStateFlow()
    val categoryWidthDp = _categoryWidthDp.asStateFlow()
    val patternLock = _patternLock.asStateFlow()
    val cardSortMethod = _cardSortMethod.asStateFlow()
    val requirePatternForAdmin = _requirePatternForAdmin.asStateFlow()

    /**
     * Each setter below updates the flow first and then the stored preference, so observers and
     * the next session see the same value.
     */
    @Deprecated("Use SettingsViewModel.onCardClickBehaviorChanged()")
    fun onCardClickBehaviorChanged(newBehavior: CardClickBehavior) {
        _cardClickBehavior.value = newBehavior
        prefs.cardClickBehavior = newBehavior
    }

    @Deprecated("Use SettingsViewModel.onSelectedCardsPositionChanged()")
    fun onSelectedCardsPositionChanged(newPosition: SelectedCardsDisplayPosition) {
        _selectedCardsPosition.value = newPosition
        prefs.selectedCardsPosition = newPosition
    }

    @Deprecated("Use SettingsViewModel.onSelectedCardsVisibilityChanged()")
    fun onSelectedCardsVisibilityChanged(newVisibility: SelectedCardsDisplayVisibility) {
        _selectedCardsVisibility.value = newVisibility
        prefs.selectedCardsVisibility = newVisibility
    }

    @Deprecated("Use SettingsViewModel.onThemeModeChanged()")
    fun onThemeModeChanged(newTheme: ThemeMode) {
        _themeMode.value = newTheme
        prefs.themeMode = newTheme
    }

    @Deprecated("Use SettingsViewModel.onRemoveCardOnSecondClickChanged()")
    fun onRemoveCardOnSecondClickChanged(newValue: Boolean) {
        _removeCardOnSecondClick.value = newValue
        prefs.removeCardOnSecondClick = newValue
    }

    @Deprecated("Use SettingsViewModel.onCloseCategoryOnCardSelectionChanged()")
    fun onCloseCategoryOnCardSelectionChanged(newValue: Boolean) {
        _closeCategoryOnCardSelection.value = newValue
        prefs.closeCategoryOnCardSelection = newValue
    }

    @Deprecated("Use SettingsViewModel.onClearSelectedCardsOnPlayChanged()")
    fun onClearSelectedCardsOnPlayChanged(newValue: Boolean) {
        _clearSelectedCardsOnPlay.value = newValue
        prefs.clearSelectedCardsOnPlay = newValue
    }

    @Deprecated("Use SettingsViewModel.onShowCategoryNavigationPanelChanged()")
    fun onShowCategoryNavigationPanelChanged(newValue: Boolean) {
        _showCategoryNavigationPanel.value = newValue
        prefs.showCategoryNavigationPanel = newValue
    }

    @Deprecated("Use SettingsViewModel.onShowStatusBarChanged()")
    fun onShowStatusBarChanged(newValue: Boolean) {
        _showStatusBar.value = newValue
        prefs.showStatusBar = newValue
    }

    @Deprecated("Use SettingsViewModel.onShowNavigationBarChanged()")
    fun onShowNavigationBarChanged(newValue: Boolean) {
        _showNavigationBar.value = newValue
        prefs.showNavigationBar = newValue
    }

    /**
     * Changes only the in-memory flag; nothing is saved to prefs.
     */
    fun setShowAllCards(showAll: Boolean) {
        _showAllCards.value = showAll
    }

    @Deprecated("Use SettingsViewModel.setCardWidthDp()")
    fun setCardWidthDp(newValue: Float) {
        _cardWidthDp.value = newValue
        prefs.cardWidthDp = newValue
    }

    @Deprecated("Use SettingsViewModel.setCategoryWidthDp()")
    fun setCategoryWidthDp(newValue: Float) {
        _categoryWidthDp.value = newValue
        prefs.categoryWidthDp = newValue
    }

    /**
     * The flow is updated before the preference write, so observers see the new pattern even if
     * the write is slow. The revision bump makes SettingsViewModel re-read the stored pattern, which
     * is the one the lock screen expects.
     */
    fun updatePatternLock(pattern: List<Int>) {
        // Set before the preference write, as the KDoc requires.
        _patternLock.value = pattern
        prefs.patternLock = pattern
        prefs.notifyGroupConfigApplied()
    }

    @Deprecated("Use SettingsViewModel.onCardSortMethodChanged()")
    fun onCardSortMethodChanged(newMethod: CardSortMethod) {
        // Only the custom order is stored, whatever method is passed.
        _cardSortMethod.value = CardSortMethod.CUSTOM_ORDER
        // Stored as the custom order even when another method was passed in.
        prefs.cardSortMethod = CardSortMethod.CUSTOM_ORDER
    }

    @Deprecated("Use SettingsViewModel.onRequirePatternForAdminChanged()")
    fun onRequirePatternForAdminChanged(newValue: Boolean) {
        _requirePatternForAdmin.value = newValue
        prefs.requirePatternForAdmin = newValue
    }

    /**
     * Resolves the active set to its backend id and hands the selection, history DAO and services
     * to SentenceGenerator.processSelected.
     */
    fun playSelected() {
        viewModelScope.launch {
            val localSetId = prefs.activeSetId
            // Only the lookup by local id is used here, so an active set not found locally is sent
            // as a null backend id.
            val activeSetBackendId = localSetId?.let { setDao.getById(it)?.backendId }
            SentenceGenerator.processSelected(
                selectedCards = _selectedCards.value,
                dao = historyDao,
                groupId = prefs.activeGroupId,
                apiService = apiService,
                ttsHelper = ttsHelper,
                syncService = syncService,
                selectedSetId = activeSetBackendId,
                selectedSetLocalId = localSetId,
                outbox = outbox,
                conversation = conversationCompose.current,
                useAiPhraseGeneration = prefs.useAiPhraseGeneration,
                onComplete = {
                    if (prefs.clearSelectedCardsOnPlay) {
                        // The preference is read when processing completes, not when playback
                        // starts, so a change in between takes effect.
                        _selectedCards.value = emptyList()
                    }
                }
            )
        }
    }

    fun setSelectedCards(list: List<Card>) {
        _selectedCards.value = list
    }

    fun trackCardUsage(cardId: Int) {
        viewModelScope.launch {
            // Usage time is in seconds from CardUsageTime.
            val now = CardUsageTime.nowSeconds()
            cardDao.incrementUsage(cardId, now)
        }
    }

    fun moveCardUp(cardId: Int) {
        viewModelScope.launch {
            // The current time in seconds becomes the card's sort value, so the card moved up most
            // recently gets the largest value.
            val newTimestamp = System.currentTimeMillis() / 1000
            cardDao.updateSortOrderByTimestamp(cardId, newTimestamp)
        }
    }

    fun moveCardDown(cardId: Int) {
        viewModelScope.launch {
            // A negated timestamp moves the card down instead of up.
            val newTimestamp = -(System.currentTimeMillis() / 1000)
            // e.g. at 1 000 s the card gets -1 000, and a later move down gives an even smaller
            // value.
            cardDao.updateSortOrderByTimestamp(cardId, newTimestamp)
        }
    }

    fun updateCardImage(cardId: Int, imagePath: String) {
        viewModelScope.launch {
            // Only the DAO is called here.
            cardDao.updateCardImage(cardId, imagePath)
        }
    }

    fun updateCardThumb(cardId: Int, thumbPath: String) {
        viewModelScope.launch {
            // Only the DAO is called here.
            cardDao.updateCardThumb(cardId, thumbPath)
        }
    }

    fun deleteSet(set: SetEntity) {
        viewModelScope.launch {
            // Deletes the set row through the DAO, inside viewModelScope.
            setDao.delete(set)
        }
    }

    // Функции для работы с историей сообщений
    fun editHistoryPhrase(entry: CommunicatorHistoryEntity, newText: String) {
        // Text that is blank after trimming leaves the entry untouched.
        val normalizedText = newText.trim()
        if (normalizedText.isBlank()) return
        viewModelScope.launch {
            // updatedAt is in seconds.
            val now = System.currentTimeMillis() / 1000
            // Entries without a stored combo key get one rebuilt from their card ids
            val comboKey = if (entry.comboKey.isNotEmpty()) entry.comboKey else buildComboKeyForHistoryEntry(entry)
            // The edit is marked manual and localPending before enqueueHistorySync is called for
            // the same entry id.
            val updated = entry.copy(
                text = normalizedText,
                isManuallyEdited = true,
                comboKey = comboKey,
                updatedAt = now,
                localPending = true
            )
            historyDao.updateHistory(updated)
            outbox.enqueueHistorySync(entry.id)
        }
    }

    /**
     * Tries each lookup key from dialogueLookupComboKeys in order and returns the first reusable
     * entry with non-blank text; later keys are checked only when earlier ones give nothing.
     */
    suspend fun findDialogueHistoryPhrase(cards: List<DialogueCard>, question: Boolean): DialogueHistoryPhrase? {
        val groupId = prefs.activeGroupId
        val lookupKeys = dialogueLookupComboKeys(cards, question)
        for (comboKey in lookupKeys) {
            val entry = selectReusableHistoryPhrase(historyDao.getHistoryByComboKey(groupId, comboKey))
            if (entry != null && entry.text.isNotBlank()) {
                return DialogueHistoryPhrase(
                    entry.text,
                    parseDialogueCards(entry.cardsSnapshot),
                    parseDialogueQuickReplies(entry.quickReplies)
                )
            }
        }
        // No key gave a usable phrase.
        return null
    }

    /**
     * Rebuilds a combo key from the entry's card ids and the cards' current names.
     */
    private suspend fun buildComboKeyForHistoryEntry(entry: CommunicatorHistoryEntity): String {
        // Parts that are not integers are skipped, e.g. 3, 7,x gives the ids 3 and 7.
        val ids = entry.cardIdsCsv
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
        // An id with no stored card keeps its place with a null name.
        val cards = ids.map { id ->
            val card = cardDao.getCardById(id)
            HistoryComboCard(id = id, name = card?.name)
        }
        return buildHistoryComboKey(cards)
    }

    /**
     * The local row is removed first, then the outbox gets both the local id and the backend id.
     */
    fun deleteHistoryEntry(entry: CommunicatorHistoryEntity) {
        viewModelScope.launch {
            historyDao.deleteHistoryById(entry.id)
            outbox.enqueueHistoryDelete(entry.id, entry.backendId)
        }
    }

    /**
     * Separate from viewModelScope, with a SupervisorJob on the main dispatcher; it lives until
     * onCleared cancels it.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Set while a background sync pass is running.
    private val backgroundSyncRunning = AtomicBoolean(false)
    /**
     * Passed through from SyncService so screens can show sync and migration progress.
     */
    val syncProgress: StateFlow<SyncProgress> = syncService.syncProgress
    val migrationProgress: StateFlow<MigrationProgress> = syncService.migrationProgress

    /**
     * Озвучивает сохраненный текст истории без повторного добавления записи.
     * Если включена речь Yandex, пытается проиграть её аудио, иначе использует системный TTS.
     */
    fun playHistoryText(text: String, cardIds: List<Int>) {
        // Text that is empty after trimming plays nothing.
        val spokenText = text.trim()
        if (spokenText.isEmpty()) return

        viewModelScope.launch {
            // Both playback paths are supplied; playConfiguredSpeech chooses between them from
            // useBackendVoice.
            playConfiguredSpeech(
                useBackendVoice = syncService.isYandexSpeechEnabled(),
                MainViewModelPlayHistoryText1(this@MainViewModel, spokenText, cardIds),
                playBackendAudio = { url, onComplete, onFailed ->
                    ttsHelper.playAudioUrl(url, spokenText, onComplete = onComplete, onFailed = onFailed)
                },
                speakLocally = { onComplete ->
                    ttsHelper.speak(spokenText, onComplete = onComplete)
                }
            )
        }
    }

    /**
     * History id and time in milliseconds of the last accepted repeat; it starts with id 0, which
     * repeatHistoryMessage never accepts.
     */
    private var lastRepeatedMessage: Pair<Int, Long> = 0 to 0L

    /**
     * Повторяет сообщение из истории Коммуникатора новой записью, ставит её в очередь синхронизации
     * и учитывает использование карточек. Повтор того же сообщения в течение 1,5 с игнорируется.
     */
    fun repeatHistoryMessage(historyId: Int) {
        // Ids of zero or below are ignored.
        if (historyId <= 0) return
        val now = System.currentTimeMillis()
        val (previousId, previousAt) = lastRepeatedMessage
        // e.g. repeating id 5 at 10 000 ms and again at 11 000 ms drops the second; at 11 500 ms
        // it passes, since 1 500 is not below 1 500, and another id always passes.
        if (previousId == historyId && now - previousAt < 1_500L) return
        // Recorded before the database work, so a repeat that later fails still blocks a quick
        // retry.
        lastRepeatedMessage = historyId to now

        viewModelScope.launch {
            // A missing source or one that canRepeatHistory rejects ends the repeat without an
            // error.
            val source = historyDao.getHistoryById(historyId) ?: return@launch
            if (!canRepeatHistory(source)) return@launch
            val repeated = buildRepeatedHistory(source)
            // The new row's id from insertHistory is what gets queued for sync.
            val newHistoryId = historyDao.insertHistory(repeated).toInt()
            outbox.enqueueHistorySync(newHistoryId)

            // One timestamp for all cards; usage is recorded once per occurrence in the id list.
            val usedAt = CardUsageTime.nowSeconds()
            source.cardIdsCsv.split(',')
                .mapNotNull { it.trim().toIntOrNull() }
                .forEach { cardId ->
                    recordCardUsage(cardDao, setDao, outbox, cardId, prefs.activeSetId, usedAt)
                }
        }
    }

    fun toggleCardInSet(cardId: Int) {
        viewModelScope.launch {
            // With no active set nothing changes.
            val activeSet = prefs.activeSetId ?: return@launch
            val current = setDao.getSetIdsForCard(cardId).toMutableList()
            // Membership flips: the set is removed if present, added otherwise, and the whole list
            // is written back.
            if (activeSet in current) {
                current.remove(activeSet)
            } else {
                current.add(activeSet)
            }
            setDao.updateCardSets(cardId, current)
        }
    }

    /**
     * Фоновая синхронизация: отправляет очередь исходящих, обновляет статистику и загружает данные с сервера.
     * Повторный запрос, пока синхронизация уже идёт, игнорируется.
     */
    fun syncInBackground(
        onStatsUpdate: (StatsData) -> Unit = {},
        onComplete: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // compareAndSet lets only one pass run; a call made while one runs returns at once without
        // calling any callback.
        if (!backgroundSyncRunning.compareAndSet(false, true)) {
            Log.d("MainViewModel", "Background sync already running, ignoring repeated request")
            return
        }
        // Runs in applicationScope rather than viewModelScope, and stops only when onCleared
        // cancels that scope.
        applicationScope.launch {
            try {
                Log.d("MainViewModel", "Starting background sync...")

                // Сначала отправляем очередь исходящих, затем загружаем статистику
                outbox.flushNow()

                // A failed stats request does not stop the data sync.
                val statsResult = syncService.getUserStats()
                // A failed stats request calls no callback.
                if (statsResult.isSuccess) {
                    statsResult.getOrNull()?.let { stats ->
                        onStatsUpdate(stats)
                        Log.d("MainViewModel", "Stats updated successfully")
                    }
                }

                // The full server sync decides whether onComplete or onError is called.
                val result = syncService.syncDataFromServer()
                if (result.isSuccess) {
                    Log.d("MainViewModel", "Background sync completed successfully")
                    onComplete()
                } else {
                    // A failure without a message is reported as Unknown sync error.
                    val error = result.exceptionOrNull()?.message ?: "Unknown sync error"
                    Log.e("MainViewModel", "Background sync failed: $error")
                    onError(error)
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Background sync error", e)
                onError(e.message ?: "Unknown error")
            } finally {
                // Reset in finally, so an error or exception still allows the next request.
                backgroundSyncRunning.set(false)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels any background sync still running in applicationScope.
        applicationScope.coroutineContext.cancel()
        // An active recording is stopped and its flag lowered; the recorded file is neither sent
        // nor deleted here.
        if (_dictationRecording.value) {
            audioRecorder.stop()
            _dictationRecording.value = false
        }
    }

    /** Перечитывает настройки режима мессенджера — те же, что [refreshMessengerSettings]. */
    fun refreshMessengerModeSettings() = refreshMessengerSettings()

    /** Снимает сборку ответа, если она ещё относится к закрытому диалогу [conversationId]. */
    fun clearConversationCompose(conversationId: Int) = conversationCompose.end(conversationId)
}
