package com.example.govori.navigation

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.example.govori.data.CardEntity
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.GroupIds
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueDraft
import com.example.govori.messenger.DialogueMessageAction
import com.example.govori.messenger.MessengerSettings
import com.example.govori.messenger.appendDictatedText
import com.example.govori.messenger.buildConversationMessages
import com.example.govori.messenger.cleared
import com.example.govori.messenger.dialogueDraftFromMessage
import com.example.govori.messenger.dialogueHistorySuggestions
import com.example.govori.messenger.dialogueUserComposerOpen
import com.example.govori.messenger.findDialogueDictationPhrase
import com.example.govori.messenger.resolveDialogueComposerControls
import com.example.govori.messenger.validateConversationText
import com.example.govori.messenger.withDictationPlan
import com.example.govori.messenger.withPickedCard
import com.example.govori.messenger.withText
import com.example.govori.presentation.feed.buildFeedMessages
import com.example.govori.presentation.feed.feedHistoryRecords
import com.example.govori.ui.screens.FeedScreen
import com.example.govori.viewmodel.MainViewModel

/**
 * Экран ленты диалога. Вся логика (черновик, история для подсказок, диктовка и разбор
 * фразы, ARASAAC, отправка) живёт здесь.
 */
@Composable
fun FeedRoute(
    mainViewModel: MainViewModel,
    navController: NavController,
    history: List<CommunicatorHistoryEntity>,
    cards: List<CardEntity>,
    settings: MessengerSettings,
    usePatternLockBeforeAdmin: Boolean,
    communicator: @Composable (Boolean, Boolean) -> Unit,
    onShellAction: (() -> Unit)? = null,
) {
    val messages = remember(history) { buildFeedMessages(history) }
    var communicatorOpen by rememberSaveable { mutableStateOf(false) }
    MessengerRealtimeEffect(mainViewModel)
    val lastMessageId = messages.lastOrNull()?.historyId ?: 0
    // Kept with plain remember, unlike communicatorOpen, so after recreation it restarts at 0. If
    // the open flag was restored, the next arriving message closes the communicator.
    var maxSeenIdAtOpen by remember { mutableIntStateOf(0) }

    // Snapshots the newest id each time the communicator opens. Without it, a message already in
    // the feed when it opened would close it at once.
    LaunchedEffect(communicatorOpen) {
        if (communicatorOpen) {
            maxSeenIdAtOpen = lastMessageId
        }
    }
    // Keyed on the last message id, so this runs only when a message arrives, never on a
    // recomposition alone. Ids are assumed to grow, so a value above the one taken at open means
    // the message arrived after opening. An empty feed gives 0, which never closes the
    // communicator.
    LaunchedEffect(lastMessageId) {
        // Коммуникатор закрывается сам только когда пришло НОВОЕ сообщение.
        if (communicatorOpen && lastMessageId > maxSeenIdAtOpen) {
            communicatorOpen = false
        }
    }

    var draft by remember { mutableStateOf(DialogueDraft()) }
    var composerOpen by rememberSaveable { mutableStateOf(false) }
    // The feed always posts as the user. The view model's sending flag is passed to the screen
    // separately.
    val composerControls = resolveDialogueComposerControls(
        sender = "user",
        canPost = true,
        userInputCards = settings.userInputCards,
        userInputText = settings.userInputText,
        userInputAudio = settings.userInputAudio,
        draftText = draft.text,
        userTextEditorOpen = dialogueUserComposerOpen(
            userTextEditorOpen = composerOpen,
            draftText = draft.text,
            draftCardCount = draft.cards.size,
        ),
    )
    val sending by mainViewModel.conversationSending.collectAsStateWithLifecycle()
    val sendError by mainViewModel.conversationError.collectAsStateWithLifecycle()
    // Runs once when the route enters composition, so an error left over from an earlier send does
    // not show on arrival.
    LaunchedEffect(Unit) {
        mainViewModel.clearConversationError()
    }
    val arasaacResults by mainViewModel.arasaacResults.collectAsStateWithLifecycle()
    val arasaacLoading by mainViewModel.arasaacLoading.collectAsStateWithLifecycle()
    val creatingCard by mainViewModel.creatingDialogueCard.collectAsStateWithLifecycle()
    val dictationRecording by mainViewModel.dictationRecording.collectAsStateWithLifecycle()
    val dictationParsing by mainViewModel.dictationParsing.collectAsStateWithLifecycle()
    val dialogueCards = remember(cards) {
        // The thumbnail is used when present, else the full image. thumbnailOf below follows the
        // same rule for ids.
        cards.map { DialogueCard(it.id, it.name, it.thumbPath ?: it.imagePath) }
    }
    val cardsById = remember(cards) { cards.associateBy { it.id } }
    val historyById = remember(history) { history.associateBy { it.id } }
    val thumbnailOf = { id: Int ->
        cardsById[id]?.let { it.thumbPath ?: it.imagePath }
    }
    val conversation = remember(history) { buildConversationMessages(feedHistoryRecords(history)) }
    // The dictation callback can fire long after this composition. Reading through the updated
    // state matches recognized text against the current conversation, not the one captured when
    // recording started.
    val conversationState = rememberUpdatedState(conversation)
    // The recognized text is appended first, so the draft shows it even if no phrase matches. A
    // match with an earlier message replaces the whole draft with that message. Otherwise card
    // planning runs on the full text and its result is merged into the draft current at callback
    // time.
    val onDictationRecognized = { recognized: String ->
        val fullText = appendDictatedText(draft.text, recognized)
        draft = draft.withText(fullText)
        val historyPhrase = findDialogueDictationPhrase(conversationState.value, fullText)
        if (historyPhrase != null) {
            draft = dialogueDraftFromMessage(
                message = historyPhrase,
                imageByCardId = thumbnailOf,
                keyPrefix = "dictation-history-${historyPhrase.key}",
            )
        } else {
            mainViewModel.planDictationCards(fullText) { plan, recognizedCards, dictationReplies ->
                draft = draft.withDictationPlan(plan, recognizedCards, dictationReplies)
            }
        }
    }
    val requestMicrophone = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            mainViewModel.toggleDialogueDictation(onDictationRecognized)
        }
    }
    val activeGroupId by mainViewModel.prefs.activeGroupIdFlow.collectAsStateWithLifecycle()
    // Keyed on the card count instead of the card list, so the suggestions are recomputed only
    // when the card count changes, not when cards are swapped in place.
    val suggestions = remember(conversation, draft.text, draft.cards.size) {
        dialogueHistorySuggestions(conversation, draft.text, draft.cards.isNotEmpty())
    }
    FeedScreen(
        messages = messages,
        cards = cards,
        controls = composerControls,
        communicatorOpen = communicatorOpen,
        onCommunicatorOpenChange = { communicatorOpen = it },
        onOpenAdmin = {
            if (usePatternLockBeforeAdmin) {
                navController.navigate(Route.PatternLock.path)
            } else {
                navController.navigate(Route.Admin.path)
            }
        },
        onOpenDialogues = onShellAction,
        onPlayMessage = { message -> mainViewModel.playHistoryText(message.text, message.cardIds) },
        ownMessageTapBehavior = settings.ownMessageTapBehavior,
        onResendMessage = { message ->
            mainViewModel.repeatHistoryMessage(message.historyId)
            mainViewModel.playHistoryText(message.text, message.cardIds)
        },
        onMessageAction = { message, action ->
            val entity = historyById[message.historyId]
            when (action) {
                DialogueMessageAction.PLAY -> mainViewModel.playHistoryText(message.text, message.cardIds)
                DialogueMessageAction.COPY -> mainViewModel.copyMessageText(message.text)
                DialogueMessageAction.REPEAT -> {
                    mainViewModel.repeatHistoryMessage(message.historyId)
                    mainViewModel.playHistoryText(message.text, message.cardIds)
                }
                DialogueMessageAction.EDIT -> {
                    communicatorOpen = false
                    // The draft is rebuilt only if the message is still in the current
                    // conversation. A message that has since left the history leaves the draft
                    // unchanged, but the communicator is closed either way.
                    conversation.firstOrNull { it.historyId == message.historyId }?.let { editable ->
                        draft = dialogueDraftFromMessage(
                            message = editable,
                            keyPrefix = "edit-${editable.key}",
                            editing = true,
                            imageByCardId = thumbnailOf,
                        )
                    }
                }
                // Deleting needs the stored entity. A message whose history id has no entry in
                // history is silently ignored.
                DialogueMessageAction.DELETE -> entity?.let { mainViewModel.deleteHistoryEntry(it) }
            }
        },
        onClearDraft = { draft = DialogueDraft() },
        draft = draft,
        onDraftChange = { draft = it },
        onSend = {
            mainViewModel.submitFeedDraft(draft, cards) {
                // The draft and composer reset only in the success callback, so a failed send
                // keeps the text for another try.
                draft = DialogueDraft()
                composerOpen = false
            }
        },
        sending = sending,
        errorMessage = sendError,
        onErrorDismiss = mainViewModel::clearConversationError,
        onToggleComposer = { composerOpen = !composerOpen },
        libraryCards = dialogueCards,
        arasaacResults = arasaacResults,
        arasaacLoading = arasaacLoading,
        onSearchArasaac = mainViewModel::searchDialogueArasaac,
        onCreateArasaacCard = { result ->
            mainViewModel.createDialogueCard(result) { card ->
                draft = draft.withPickedCard(
                    card.copy(key = "arasaac-${result.id}-${draft.focusedCards.size}"),
                )
            }
        },
        creatingCard = creatingCard,
        conversationVisible = suggestions.isNotEmpty(),
        liveConversation = suggestions,
        onAnswer = { message ->
            draft = dialogueDraftFromMessage(
                message = message,
                imageByCardId = thumbnailOf,
                keyPrefix = "history-${message.key}",
            )
        },
        recording = dictationRecording,
        dictationAvailable = composerControls.mic,
        dictationParsing = dictationParsing,
        onStartRecording = {
            val localOnly = GroupIds.isLocal(activeGroupId)
            if (localOnly || mainViewModel.hasMicrophonePermission()) {
                mainViewModel.toggleDialogueDictation(onDictationRecognized)
            } else {
                requestMicrophone.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        onBackspace = { draft = draft.cleared() },
        statusMessage = validateConversationText(draft.text),
        communicatorPanel = {
            communicator(false, false)
        },
    )
}
