package com.example.govori.viewmodel

import android.content.Context
import android.media.MediaRecorder
import androidx.lifecycle.ViewModel
import com.example.govori.api.ApiService
import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryDao
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.SetDao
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
import com.example.govori.messenger.DialogueModerationRights
import com.example.govori.messenger.MessengerConversationRepository
import com.example.govori.messenger.MessengerConversationsRepository
import com.example.govori.messenger.MessengerParticipantsRepository
import com.example.govori.messenger.MessengerParticipantsSnapshot
import com.example.govori.messenger.MessengerSettings
import com.example.govori.messenger.MessengerSettingsRepository
import com.example.govori.messenger.ParticipantVoices
import com.example.govori.network.MessengerRealtimeClient
import com.example.govori.network.MigrationProgress
import com.example.govori.network.SyncProgress
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.ui.screens.SelectedCardsDisplayPosition
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility
import com.example.govori.ui.theme.ThemeMode
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.TtsHelper
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Only the seven constructor dependencies are set when the object is built. Every lateinit
 * property below must be assigned before its first read, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
class MainViewModel constructor(
    cardDao: CardDao,
    categoryDao: CategoryDao,
    historyDao: CommunicatorHistoryDao,
    setDao: SetDao,
    apiService: ApiService,
    ttsHelper: TtsHelper,
    prefs: PrefsManager,
) : ViewModel() {

    private companion object {
        /**
         * 2_000 ms is 2 seconds.
         */
        const val TYPING_PING_INTERVAL_MS = 2_000L
        const val CARD_CREATE_FAILED = "Не удалось создать карточку."

        // Delay before an ARASAAC search runs after typing pauses.
        const val ARASAAC_SEARCH_DEBOUNCE_MS = 280L
        const val DICTATION_FAILED = "Не удалось распознать речь."

        // Dictation and card matching are only available on the server plan.
        const val DICTATION_SERVER_ONLY =
            "Преобразование речи в текст и подбор карточек работают на серверном тарифе — в локальном режиме они недоступны"
        const val DICTATION_CARDS_FAILED = "Не удалось подобрать карточки к фразе"
        const val MICROPHONE_UNAVAILABLE = "Микрофон недоступен."
        const val MICROPHONE_DENIED = "Нужно разрешение на запись звука."
        /**
         * These two values are plain string tags. Any code comparing an input mode must use
         * exactly "text" or "cards", and changing either value changes what matches.
         */
        const val INPUT_MODE_TEXT = "text"
        const val INPUT_MODE_CARDS = "cards"

        /**
         * 1_500 ms is 1.5 seconds.
         */
        const val REPEAT_GUARD_MS = 1_500L
        const val EDIT_TARGET_MISSING = "Сообщение больше не доступно для правки."
    }

    /**
     * The constructor parameters are plain parameters, not properties, so each one is copied into
     * a private val here to stay reachable from member functions.
     */
    private val cardDao = cardDao
    private val categoryDao = categoryDao
    private val historyDao = historyDao
    private val setDao = setDao
    private val apiService = apiService
    private val ttsHelper = ttsHelper
    private val prefs = prefs
    /**
     * lateinit works only on non-null, non-primitive types, so each of these repositories and
     * services must be assigned exactly once before use. Whether one has been set can only be
     * checked with ::name.isInitialized.
     */
    private lateinit var syncService: SyncService
    private lateinit var outbox: OutboxDispatcher
    private lateinit var workspaceGroups: WorkspaceGroupsRepository
    private lateinit var migrateLocalGroupToServer: MigrateLocalGroupToServerUseCase
    private lateinit var adoptServerAccountOnSignIn: AdoptServerAccountOnSignInUseCase
    private lateinit var promoteLocalVirtualInterlocutor: PromoteLocalVirtualInterlocutorUseCase
    private lateinit var messengerSettingsRepository: MessengerSettingsRepository
    private lateinit var messengerParticipantsRepository: MessengerParticipantsRepository
    private lateinit var messengerConversationsRepository: MessengerConversationsRepository
    private lateinit var messengerConversationRepository: MessengerConversationRepository
    private lateinit var cardsRepository: CardsRepository
    private lateinit var setsRepository: SetsRepository
    private lateinit var conversationCompose: ConversationComposeSession
    private lateinit var messengerRealtime: MessengerRealtimeClient

    private lateinit var appContext: Context
    private lateinit var lifecycleScope: CoroutineScope
    private lateinit var messengerSettings: StateFlow<MessengerSettings>
    private lateinit var _messengerSettingsLoaded: MutableStateFlow<Boolean>
    private lateinit var messengerSettingsLoaded: StateFlow<Boolean>
    private lateinit var messengerParticipants: StateFlow<MessengerParticipantsSnapshot>
    private lateinit var _participantsLoading: MutableStateFlow<Boolean>
    private lateinit var participantsLoading: StateFlow<Boolean>
    private lateinit var _participantsError: MutableStateFlow<String>
    private lateinit var participantsError: StateFlow<String>
    /**
     * Because the value is a Set, an id can appear at most once. Writing a set equal to the
     * current one emits nothing, since StateFlow skips equal values.
     */
    private lateinit var _participantsSaving: MutableStateFlow<Set<Int>>
    private lateinit var participantsSaving: StateFlow<Set<Int>>

    private lateinit var _participantsSettledGroupId: MutableStateFlow<Int>
    /**
     * Same rule as the saving set: duplicate ids collapse, and an unchanged set is not re-emitted.
     */
    private lateinit var _participantsPhotoUploading: MutableStateFlow<Set<Int>>
    private lateinit var participantsPhotoUploading: StateFlow<Set<Int>>
    private lateinit var messengerConversations: StateFlow<List<ConversationRow>>
    private lateinit var _conversationsError: MutableStateFlow<String>
    private lateinit var conversationsError: StateFlow<String>
    private lateinit var _conversationsLoaded: MutableStateFlow<Boolean>
    private lateinit var conversationsLoaded: StateFlow<Boolean>
    private lateinit var _openConversationId: MutableStateFlow<Int>
    private lateinit var conversationMessages: StateFlow<List<ConversationMessage>>
    /**
     * The property itself is non-null, but the flow's value may be null. Collectors must handle a
     * null ConversationRow rather than expect this property to be null.
     */
    private lateinit var openConversation: StateFlow<ConversationRow?>
    private lateinit var conversationVoices: StateFlow<ParticipantVoices?>
    private lateinit var _readOnlyMessages: MutableStateFlow<List<ConversationMessage>>
    private lateinit var readOnlyMessages: StateFlow<List<ConversationMessage>>

    private lateinit var _lastConversationVoice: MutableStateFlow<ConversationVoice?>
    private lateinit var lastConversationVoice: StateFlow<ConversationVoice?>
    private lateinit var _conversationError: MutableStateFlow<String?>
    private lateinit var conversationError: StateFlow<String?>
    private lateinit var _conversationSending: MutableStateFlow<Boolean>
    private lateinit var conversationSending: StateFlow<Boolean>

    private lateinit var dialogueModerationRights: StateFlow<DialogueModerationRights?>
    private lateinit var _arasaacResults: MutableStateFlow<List<DialogueArasaacResult>>
    private lateinit var arasaacResults: StateFlow<List<DialogueArasaacResult>>
    private lateinit var _arasaacLoading: MutableStateFlow<Boolean>
    private lateinit var arasaacLoading: StateFlow<Boolean>

    private lateinit var _creatingDialogueCard: MutableStateFlow<Boolean>
    private lateinit var creatingDialogueCard: StateFlow<Boolean>

    private lateinit var _dictationRecording: MutableStateFlow<Boolean>
    private lateinit var dictationRecording: StateFlow<Boolean>

    // True while a dictated phrase is being recognised and matched to cards.
    private lateinit var _dictationParsing: MutableStateFlow<Boolean>
    private lateinit var dictationParsing: StateFlow<Boolean>
    /**
     * Unlike the lateinit fields, these start as null, so reading them before any assignment is
     * safe. Null means no recorder or file is held.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var searchedArasaacToken: String? = null
    private var arasaacSearchJob: Job? = null
    /**
     * Starts as null, so the first message is never compared against an earlier one.
     */
    private var lastRepeatedMessage: Pair<Int, Long>? = null

    private lateinit var _typingPingAt: MutableStateFlow<Long>
    private lateinit var typingPingAt: StateFlow<Long>
    private lateinit var _cardClickBehavior: MutableStateFlow<CardClickBehavior>
    private lateinit var cardClickBehavior: StateFlow<CardClickBehavior>
    private lateinit var _selectedCardsPosition: MutableStateFlow<SelectedCardsDisplayPosition>
    private lateinit var selectedCardsPosition: StateFlow<SelectedCardsDisplayPosition>
    private lateinit var _selectedCardsVisibility: MutableStateFlow<SelectedCardsDisplayVisibility>
    private lateinit var selectedCardsVisibility: StateFlow<SelectedCardsDisplayVisibility>
    private lateinit var _themeMode: MutableStateFlow<ThemeMode>
    private lateinit var themeMode: StateFlow<ThemeMode>
    private lateinit var _removeCardOnSecondClick: MutableStateFlow<Boolean>
    private lateinit var removeCardOnSecondClick: StateFlow<Boolean>
    private lateinit var _closeCategoryOnCardSelection: MutableStateFlow<Boolean>
    private lateinit var closeCategoryOnCardSelection: StateFlow<Boolean>
    private lateinit var _clearSelectedCardsOnPlay: MutableStateFlow<Boolean>
    private lateinit var clearSelectedCardsOnPlay: StateFlow<Boolean>
    private lateinit var _showCategoryNavigationPanel: MutableStateFlow<Boolean>
    private lateinit var showCategoryNavigationPanel: StateFlow<Boolean>
    private lateinit var _showStatusBar: MutableStateFlow<Boolean>
    private lateinit var showStatusBar: StateFlow<Boolean>
    private lateinit var _showNavigationBar: MutableStateFlow<Boolean>
    private lateinit var showNavigationBar: StateFlow<Boolean>
    private lateinit var _selectedCards: MutableStateFlow<List<Card>>
    private lateinit var selectedCards: StateFlow<List<Card>>
    private lateinit var _showAllCards: MutableStateFlow<Boolean>
    private lateinit var showAllCards: StateFlow<Boolean>
    /**
     * Emits Int?, so a null value is a valid element of the stream, not a missing flow.
     */
    private lateinit var activeSetIdFlow: Flow<Int?>
    private lateinit var _cardWidthDp: MutableStateFlow<Float>
    private lateinit var cardWidthDp: StateFlow<Float>
    private lateinit var _categoryWidthDp: MutableStateFlow<Float>
    private lateinit var categoryWidthDp: StateFlow<Float>
    /**
     * A List keeps order and repeats, and List equality is ordered. The same points in a different
     * order are a different pattern.
     */
    private lateinit var _patternLock: MutableStateFlow<List<Int>>
    private lateinit var patternLock: StateFlow<List<Int>>
    private lateinit var _cardSortMethod: MutableStateFlow<CardSortMethod>
    private lateinit var cardSortMethod: StateFlow<CardSortMethod>
    private lateinit var _requirePatternForAdmin: MutableStateFlow<Boolean>
    private lateinit var requirePatternForAdmin: StateFlow<Boolean>
    private lateinit var sortedCards: kotlinx.coroutines.flow.Flow<List<CardEntity>>
    private lateinit var filteredCards: kotlinx.coroutines.flow.Flow<List<CardEntity>>
    private lateinit var applicationScope: CoroutineScope

    // Set while a background sync pass is running.
    private lateinit var backgroundSyncRunning: AtomicBoolean
    /**
     * No mutable partner is declared here for these two flows, so this class only reads them.
     */
    private lateinit var syncProgress: StateFlow<SyncProgress>
    private lateinit var migrationProgress: StateFlow<MigrationProgress>
}
