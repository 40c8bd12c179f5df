/*
 * Binds one messenger conversation to ConversationScreen. It opens the conversation in
 * MainViewModel on entry and closes it on dispose, then collects the view model's flows for
 * messages, participants, settings and typing. From these it works out the sender, the active role
 * and the read-only mode. It holds a draft keyed by conversation and role, which the composer
 * callbacks, dictation and the inline communicator all write through one shared state object. Side
 * effects announce and autoplay incoming messages, acknowledge delivery, ping typing, and close or
 * reset the communicator when a newer message arrives.
 */
package com.example.govori.navigation

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryEntity
import com.example.govori.data.GroupIds
import com.example.govori.domain.model.Card
import com.example.govori.messenger.ConversationCompose
import com.example.govori.messenger.ConversationKind
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.DialogueArasaacResult
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueDraft
import com.example.govori.messenger.DialogueMessageAction
import com.example.govori.messenger.DialogueQuickReply
import com.example.govori.messenger.LocalVirtualInterlocutor
import com.example.govori.messenger.appendDictatedText
import com.example.govori.messenger.buildConversationAuthors
import com.example.govori.messenger.canModerateDialogueMessage
import com.example.govori.messenger.canSwitchConversationRole
import com.example.govori.messenger.cleared
import com.example.govori.messenger.composerDraftIsOutgoing
import com.example.govori.messenger.conversationOwnProfileIds
import com.example.govori.messenger.dialogueDraftFromMessage
import com.example.govori.messenger.dialogueHistorySuggestions
import com.example.govori.messenger.dialogueUserComposerOpen
import com.example.govori.messenger.findDialogueDictationPhrase
import com.example.govori.messenger.resolveActiveRoleProfileId
import com.example.govori.messenger.resolveBubbleSideProfileId
import com.example.govori.messenger.resolveComposerAvatarAuthor
import com.example.govori.messenger.resolveConversationAnnouncement
import com.example.govori.messenger.resolveConversationSender
import com.example.govori.messenger.resolveDialogueComposerControls
import com.example.govori.messenger.resolveHeaderRoster
import com.example.govori.messenger.resolveHeaderSides
import com.example.govori.messenger.shouldPingTypingForPanelSelection
import com.example.govori.messenger.shouldResetCommunicatorAfterMessage
import com.example.govori.messenger.validateConversationText
import com.example.govori.messenger.visibleTypingSender
import com.example.govori.messenger.withDictationPlan
import com.example.govori.messenger.withPickedCard
import com.example.govori.messenger.withText
import com.example.govori.ui.screens.ConversationScreen
import com.example.govori.viewmodel.MainViewModel

/**
 * Экран отдельного диалога мессенджера: сообщения, черновик, переключение ролей и встроенный коммуникатор.
 */
@Composable
fun ConversationRoute(
    mainViewModel: MainViewModel,
    navController: NavController,
    conversationId: Int,
    cards: List<CardEntity>,
    communicator: @Composable (
        gridMode: Boolean,
        paused: Boolean
    ) -> Unit,
    categories: List<CategoryEntity> = emptyList(),
    domainCards: List<Card> = emptyList(),
    panelSelectionCount: Int = 0,
    onCommunicatorReset: () -> Unit = {}
) {
    // These flows are collected with lifecycle awareness, so the values stop updating while the
    // screen is below the started state.
    val openConversation by mainViewModel.openConversation.collectAsStateWithLifecycle()
    val conversationMessages by mainViewModel.conversationMessages.collectAsStateWithLifecycle()
    val readOnlyMessages by mainViewModel.readOnlyMessages.collectAsStateWithLifecycle()
    val messengerParticipants by mainViewModel.messengerParticipants.collectAsStateWithLifecycle()
    val messengerSettings by mainViewModel.messengerSettings.collectAsStateWithLifecycle()
    val conversationError by mainViewModel.conversationError.collectAsStateWithLifecycle()
    val conversationSending by mainViewModel.conversationSending.collectAsStateWithLifecycle()
    // Keyed on the id, so moving to another conversation reopens it; the paired DisposableEffect
    // closes the previous one first whenever the id changes or the route leaves composition.
    LaunchedEffect(conversationId) {
        mainViewModel.openConversation(conversationId)
    }
    DisposableEffect(conversationId) {
        onDispose {
            mainViewModel.closeConversation()
        }
    }
    MessengerRealtimeEffect(mainViewModel)
    val conversationTyping by mainViewModel.messengerRealtime.typing.collectAsStateWithLifecycle()
    // The typing indicator is read from shared realtime state, and visibleTypingSender picks what
    // to show for this conversation id only.
    val typingName = visibleTypingSender(conversationTyping, conversationId)
    val participants = openConversation?.participants.orEmpty()
    val activeGroupId by mainViewModel.prefs.activeGroupIdFlow.collectAsStateWithLifecycle()
    val isVirtualConversation = LocalVirtualInterlocutor.isVirtualConversation(
        activeGroupId,
        conversationId
    )
    // Only a virtual conversation yields a sender here: the first participant flagged as the user,
    // or null if there is none.
    val virtualUserSender =
        if (isVirtualConversation) {
            participants
                .firstOrNull { it.isUser }
                ?.profileId
        } else {
            null
        }
    // Профиль из снимка участников важнее пользователя виртуального диалога.
    val ownProfileId =
        messengerParticipants.currentProfileId
            ?: virtualUserSender
    // While the conversation is still loading (null), posting is assumed allowed, so the screen
    // does not flash into read-only mode.
    val canPost = openConversation?.canPost ?: true
    // Null means no role override; the value survives configuration changes and is separate for
    // each conversation.
    var activeRoleStored by rememberSaveable(conversationId) { mutableStateOf<Int?>(null) }
    val roleSwitchPermitted = canSwitchConversationRole(
        openConversation?.kind ?: ConversationKind.UNKNOWN,
        canPost,
        messengerSettings.singleDeviceDialogueEnabled,
        participants,
        ownProfileId,
        isVirtualConversation
    )
    // A stored role is ignored, though kept, whenever role switching is not permitted, so the
    // resolver then falls back to the participants and own profile.
    val activeRoleProfileId =
        resolveActiveRoleProfileId(
            if (roleSwitchPermitted) activeRoleStored else null,
            participants,
            ownProfileId
        )
    // The sender can be null; every send and typing ping below checks for that before acting.
    val sender =
        resolveConversationSender(
            participants,
            activeRoleProfileId
        )
    // Keyed on the active role as well, so switching roles starts a fresh empty draft and one
    // role's text never goes out under another sender.
    // Held as state objects as well, for the inline communicator that writes them.
    val draftState = remember(conversationId, activeRoleProfileId) { mutableStateOf(DialogueDraft()) }
    var draft by draftState
    var communicatorOpen by rememberSaveable(conversationId) { mutableStateOf(false) }
    // The text the inline communicator last generated from the picked cards' names.
    val inlineGeneratedText = remember(conversationId, activeRoleProfileId) { mutableStateOf("") }
    val communicatorCategoryState = rememberSaveable(conversationId) { mutableStateOf<Int?>(null) }
    var communicatorCategoryId by communicatorCategoryState
    // Not saveable: the pick count resets to 0 after a configuration change, while the chosen
    // category survives it.
    val inlinePickSequence = remember(conversationId) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed on the role too, so switching roles closes the user text editor again.
    var userComposerOpen by rememberSaveable(conversationId, activeRoleProfileId) { mutableStateOf(false) }
    // Recomputed on every recomposition. The editor-open flag also looks at the draft's text and
    // card count, not just the toggle.
    val controls =
        resolveDialogueComposerControls(
            sender,
            canPost,
            messengerSettings.userInputCards,
            messengerSettings.userInputText,
            messengerSettings.userInputAudio,
            draft.text,
            communicatorOpen,
            userTextEditorOpen = dialogueUserComposerOpen(
                userComposerOpen,
                draft.text,
                draft.cards.size
            )
        )
    // Все id, которые считаются «нашими» в диалоге.
    val sideSources =
        remember(
            ownProfileId,
            activeRoleProfileId
        ) {
            conversationOwnProfileIds(
                ownProfileId,
                activeRoleProfileId
            )
        }
    // Read-only mode is simply the inverse of canPost and is passed to the screen as noSend.
    val noSend = !canPost
    // Диалог «только для чтения» загружается отдельным запросом.
    LaunchedEffect(conversationId, noSend) {
        // The effect reruns when canPost flips, but the separate read-only request is only made
        // while posting is not allowed.
        if (noSend) {
            mainViewModel.refreshReadOnlyConversation(conversationId)
        }
    }
    // This stays nullable and is handed as is to the announcement resolver, while the screen and
    // the other effects use latestMessages, where null becomes an empty list.
    val messages =
        if (noSend) {
            readOnlyMessages
        } else {
            conversationMessages
        }
    val latestMessages = messages ?: emptyList()
    // Decides which bubbles are drawn as our own, from the own profile rather than the active
    // role.
    val messageOwnSender = resolveBubbleSideProfileId(
        participants,
        ownProfileId
    )
    val roster =
        resolveHeaderSides(
            openConversation?.kind ?: ConversationKind.UNKNOWN,
            participants,
            messageOwnSender,
            activeRoleProfileId,
            roleSwitchPermitted,
            typingName
        )
    // This is false while the conversation is still null.
    val isGroup =
        openConversation
            ?.kind == ConversationKind.GROUP
    val authors =
        remember(
            messengerParticipants,
            participants
        ) {
            buildConversationAuthors(
                participants,
                messengerParticipants.participants
            )
        }
    val headRoster =
        resolveHeaderRoster(
            openConversation?.kind ?: ConversationKind.UNKNOWN,
            participants,
            authors
        )
    // Sender names are shown only in group conversations; one-to-one chats get an empty map.
    val senderNames =
        remember(
            authors,
            isGroup
        ) {
            if (isGroup) {
                authors.mapValues { it.value.name }
            } else {
                emptyMap()
            }
        }
    // canPost is read but is not a key, so the session restarts only when the conversation, sender
    // or role changes. Each restart first clears the previous compose session, and a new one
    // begins only with a non-null sender and posting allowed.
    DisposableEffect(
        conversationId,
        sender,
        activeRoleProfileId
    ) {
        if (sender != null && canPost) {
            mainViewModel.conversationCompose.begin(
                ConversationCompose(
                    conversationId,
                    activeRoleProfileId,
                    sender
                )
            )
        }
        onDispose {
            mainViewModel.clearConversationCompose(conversationId)
        }
    }
    val voices by mainViewModel.conversationVoices.collectAsStateWithLifecycle()
    val autoPlayEnabled = messengerSettings.incomingAutoplay.isEnabled
    // Число непрочитанных в момент открытия диалога фиксируется один раз.
    var unreadAtOpen by remember(conversationId) { mutableStateOf<Int?>(null) }
    // Keyed on the loaded conversation's id as well, so it runs again once the conversation
    // arrives. The id match avoids taking the unread count of a conversation left over from a
    // previous screen, and the null check keeps the first captured value.
    LaunchedEffect(
        conversationId,
        openConversation?.id
    ) {
        val conversation = openConversation
        if (unreadAtOpen == null && conversation != null && conversation.id == conversationId) {
            unreadAtOpen = conversation.unreadCount
        }
    }
    // Null until the resolver first answers. The resolver receives the current set and returns the
    // updated one, so messages already handled are not announced again.
    var announcedKeys by remember(conversationId) { mutableStateOf<Set<Int>?>(null) }
    LaunchedEffect(
        messages,
        sideSources,
        voices,
        unreadAtOpen,
        autoPlayEnabled
    ) {
        // A null decision leaves the announced keys untouched. A decision with no message still
        // stores its keys but neither dismisses typing nor plays anything.
        val decision =
            resolveConversationAnnouncement(
                announcedKeys,
                messages,
                sideSources,
                voices != null,
                unreadAtOpen,
                isVirtualConversation
            )
                ?: return@LaunchedEffect
        announcedKeys = decision.announcedKeys
        val announceMessage =
            decision.message
                ?: return@LaunchedEffect
        // Пришло сообщение собеседника — индикатор набора больше не нужен.
        mainViewModel.messengerRealtime.dismissTyping()
        if (autoPlayEnabled) {
            mainViewModel.playConversationMessage(announceMessage)
        }
    }
    // Reruns on each change to messages, posting right or role; nothing is acknowledged while no
    // role is active.
    LaunchedEffect(
        conversationId,
        messages,
        canPost,
        activeRoleProfileId
    ) {
        val roleProfileId = activeRoleProfileId
        if (roleProfileId != null) {
            mainViewModel.acknowledgeConversationDelivery(
                conversationId,
                canPost,
                latestMessages,
                roleProfileId
            )
        }
    }
    // The key of the newest message, or 0 for an empty list.
    val lastSeenKey = latestMessages.lastOrNull()?.key ?: 0
    // Not keyed on the conversation and starts at 0, so before the communicator is first opened
    // any loaded message counts as new.
    var messageKeyAtOpen by remember { mutableIntStateOf(0) }
    // Запоминаем последнее сообщение на момент открытия коммуникатора.
    LaunchedEffect(communicatorOpen) {
        if (communicatorOpen) {
            messageKeyAtOpen = lastSeenKey
        }
    }
    // Новое сообщение закрывает коммуникатор и при необходимости сбрасывает его.
    LaunchedEffect(lastSeenKey) {
        // Example: the communicator opens when the last key is 40. A message with key 41 closes
        // it, while keys of 40 or less are ignored.
        if (lastSeenKey <= messageKeyAtOpen) return@LaunchedEffect
        if (communicatorOpen) communicatorOpen = false
        val lastSender = latestMessages.lastOrNull()?.senderProfileId
        // A null sideSources is treated as an empty set. A reset clears the chosen category and
        // tells the host through onCommunicatorReset.
        if (shouldResetCommunicatorAfterMessage(lastSender, sideSources ?: emptySet())) {
            communicatorCategoryId = null
            onCommunicatorReset()
        }
    }
    // Runs on each change of the panel selection count. The non-null assertion relies on the check
    // having rejected a null sender.
    LaunchedEffect(panelSelectionCount, sender) {
        if (
            shouldPingTypingForPanelSelection(
                panelSelectionCount,
                sender
            )
        ) {
            mainViewModel.pingConversationTyping(sender!!, conversationId)
        }
    }
    val arasaacResults by mainViewModel.arasaacResults.collectAsStateWithLifecycle()
    val arasaacLoading by mainViewModel.arasaacLoading.collectAsStateWithLifecycle()
    val creatingLoading by mainViewModel.creatingDialogueCard.collectAsStateWithLifecycle()
    val dictationRecording by mainViewModel.dictationRecording.collectAsStateWithLifecycle()
    val dictationParsing by mainViewModel.dictationParsing.collectAsStateWithLifecycle()
    val moderationRights by mainViewModel.dialogueModerationRights.collectAsStateWithLifecycle()
    // Thumbnails are preferred, with the full image as fallback; slotImages below uses the same
    // rule looked up by card id, returning null for unknown ids.
    val listCards =
        remember(cards) {
            cards.map { card ->
                DialogueCard(
                    card.id,
                    card.name,
                    card.thumbPath ?: card.imagePath
                )
            }
        }
    val cardsById =
        remember(cards) {
            cards.associateBy { card -> card.id }
        }
    val slotImages =
        remember(cardsById) {
            { cardId: Int ->
                cardsById[cardId]?.let { card -> card.thumbPath ?: card.imagePath }
            }
        }
    // Dictation calls fillDraft later, after recompositions, so the message list is read through
    // updated state to get the current one.
    val latestVisibleMessages = rememberUpdatedState(latestMessages)
    // The recognised text is appended to the draft first. A matching history phrase then replaces
    // the whole draft but keeps editingHistoryId. Otherwise the planner's callback applies its
    // plan to whatever the draft is when the plan returns.
    val fillDraft: (String) -> Unit = { recognized ->
        val dictatedText = appendDictatedText(draft.text, recognized)
        draft = draft.withText(dictatedText)
        if (sender != null) {
            mainViewModel.pingConversationTyping(sender, conversationId)
        }
        // Совпавшая фраза из истории подставляется целиком, иначе карточки подбираются по плану диктовки.
        val phrase = findDialogueDictationPhrase(latestVisibleMessages.value, dictatedText)
        if (phrase != null) {
            draft =
                dialogueDraftFromMessage(
                    phrase,
                    "dictation-history-${phrase.key}",
                    imageByCardId = slotImages
                ).copy(editingHistoryId = draft.editingHistoryId)
        } else {
            mainViewModel.planDictationCards(dictatedText) { plan, plannedCards, quickReplies ->
                draft = draft.withDictationPlan(plan, plannedCards, quickReplies)
            }
        }
    }
    // Dictation starts only once permission is granted; a denial does nothing.
    val dictationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                mainViewModel.toggleDialogueDictation(fillDraft)
            }
        }
    val suggestionDraftText = draft.text
    val suggestionCardCount = draft.cards.size
    // Recomputed only when the messages, draft text or card count change. The block reads draft
    // directly, which matches those keys at that moment.
    val historySuggestions =
        remember(
            latestMessages,
            suggestionDraftText,
            suggestionCardCount
        ) {
            dialogueHistorySuggestions(
                latestMessages,
                draft.text,
                draft.cards.isNotEmpty()
            )
        }
    // Moderation is allowed if the account can moderate or the conversation is virtual, combined
    // with the conversation's moderator profiles and the active role. The last two arguments are
    // fixed.
    val canModerate =
        canModerateDialogueMessage(
            moderationRights.accountCanModerate || isVirtualConversation,
            moderationRights.moderatorProfileIds(conversationId),
            activeRoleProfileId,
            true,
            1
        )
    // A missing or blank title falls back to a fixed label.
    val title = openConversation?.displayTitle?.takeIf { it.isNotBlank() } ?: "Диалог"
    // Decides whether the composer draws the draft as outgoing by comparing the active role with
    // the bubble-side profile; the avatar is resolved from the same pair.
    val composerMine =
        composerDraftIsOutgoing(
            activeRoleProfileId,
            messageOwnSender
        )
    val myAvatar =
        resolveComposerAvatarAuthor(
            activeRoleProfileId,
            messageOwnSender,
            authors
        )
    // Example: with own profile 7, picking 7 stores null and picking 12 stores 12. An id that is
    // not a participant, or any pick while switching is not permitted, changes nothing. A valid
    // pick also clears the draft and closes the communicator.
    val onRoleSelected: (Int) -> Unit = { recipientId ->
        if (roleSwitchPermitted) {
            // Активный профиль меняется только на участника этого диалога.
            val allowed = participants.any { it.profileId == recipientId }
            if (allowed) {
                draft = DialogueDraft()
                communicatorOpen = false
                // Выбор собственного профиля сбрасывает переопределение роли.
                activeRoleStored = if (ownProfileId != null && recipientId == ownProfileId) null else recipientId
            }
        }
    }
    val onToggleUserComposer: () -> Unit = {
        userComposerOpen = !userComposerOpen
    }
    // An update that keeps both text and card count replaces the draft without a typing ping.
    val onDraftChange: (DialogueDraft) -> Unit = { updated ->
        val sameText = updated.text == draft.text
        val sameCardCount = updated.cards.size == draft.cards.size
        draft = updated
        if (sender != null && (!sameText || !sameCardCount)) {
            mainViewModel.pingConversationTyping(sender, conversationId)
        }
    }
    // Nothing is sent without a sender. Only on success does onSent clear the draft, the
    // communicator category and the editor toggle and reset the communicator.
    val onSendConversation: () -> Unit = {
        if (sender != null) {
            mainViewModel.submitConversationDraft(
                conversationId,
                activeRoleProfileId,
                sender,
                draft,
                cards,
                onSent = {
                    draft = DialogueDraft()
                    communicatorCategoryId = null
                    userComposerOpen = false
                    onCommunicatorReset()
                }
            )
        }
    }
    val onCommunicatorOpenChange: (Boolean) -> Unit = { open ->
        communicatorOpen = open
    }
    val onArasaacSearch: (String) -> Unit = { token ->
        mainViewModel.searchDialogueArasaac(token)
    }
    // The card key is built when creation finishes: result 512 with two focused cards gives
    // "arasaac-512-2", so repeated adds of one pictogram get distinct keys.
    val onAddArasaac: (DialogueArasaacResult) -> Unit = { result ->
        // Пиктограмма сначала становится карточкой, затем добавляется в черновик.
        mainViewModel.createDialogueCard(result) { created ->
            draft =
                draft.withPickedCard(
                    created.copy(key = "arasaac-${result.id}-${draft.focusedCards.size}")
                )
        }
    }
    // Unlike the dictation path, picking a history message replaces the draft entirely, including
    // editingHistoryId.
    val onPickHistory: (ConversationMessage) -> Unit = { message ->
        draft =
            dialogueDraftFromMessage(
                message,
                "history-${message.key}",
                imageByCardId = slotImages
            )
    }
    // Permission is requested only when it is missing and the active group is not local; in a
    // local group dictation is toggled directly.
    val onToggleDictation: () -> Unit = {
        if (!mainViewModel.hasMicrophonePermission() && !GroupIds.isLocal(activeGroupId)) {
            dictationPermissionLauncher.launch("android.permission.RECORD_AUDIO")
        } else {
            mainViewModel.toggleDialogueDictation(fillDraft)
        }
    }
    val onClearDraft: () -> Unit = {
        draft = draft.cleared()
    }
    // EDIT closes the communicator before loading the message into the draft in edit mode under an
    // "edit-" key; DELETE acts as the active role.
    val onMessageAction: (ConversationMessage, DialogueMessageAction) -> Unit = { targetMessage, action ->
        when (action) {
            DialogueMessageAction.PLAY -> mainViewModel.playConversationMessage(targetMessage)
            DialogueMessageAction.COPY -> mainViewModel.copyMessageText(targetMessage)
            DialogueMessageAction.REPEAT -> mainViewModel.repeatConversationMessage(targetMessage)
            DialogueMessageAction.EDIT -> {
                communicatorOpen = false
                draft =
                    dialogueDraftFromMessage(
                        targetMessage,
                        "edit-${targetMessage.key}",
                        true,
                        slotImages
                    )
            }

            DialogueMessageAction.DELETE -> mainViewModel.deleteConversationMessage(
                conversationId,
                targetMessage,
                activeRoleProfileId
            )
        }
    }
    // Card images are refreshed from local cards when a card id is known, and each card's
    // textAnchor is set to its position. The question's historyId is passed only if positive, so 0
    // becomes null. On success only the draft is cleared.
    val onDialogueQuickReply: (DialogueQuickReply, ConversationMessage) -> Unit = { reply, question ->
        if (sender != null) {
            val replyDraft =
                DialogueDraft(
                    text = reply.text,
                    cards = reply.cards.mapIndexed { index, card ->
                        card.copy(
                            image = card.cardId?.let { slotImages(it) } ?: card.image,
                            textAnchor = index
                        )
                    }
                )
            mainViewModel.submitConversationDraft(
                conversationId,
                activeRoleProfileId,
                sender,
                replyDraft,
                cards,
                question.historyId.takeIf { it > 0 }
            ) {
                draft = DialogueDraft()
            }
        }
    }
    val onDismissDraft: () -> Unit = {
        draft = DialogueDraft()
    }
    val onPlayConversationMessage: (ConversationMessage) -> Unit = { msg ->
        mainViewModel.playConversationMessage(msg)
    }
    val onRepeatConversationMessage: (ConversationMessage) -> Unit = { msg ->
        mainViewModel.repeatConversationMessage(msg)
    }
    // Leaving the route also runs the dispose effects above, which close the conversation and
    // clear the compose session.
    val onBack: () -> Unit = {
        navController.popBackStack()
    }
    // Arguments are positional, so their order must match ConversationScreen's parameter list. The
    // slot before the trailing lambda shows the communicator in list mode and paused.
    ConversationScreen(
        title,
        roster,
        headRoster,
        latestMessages,
        cards,
        messageOwnSender,
        activeRoleProfileId,
        onRoleSelected,
        senderNames,
        authors,
        composerMine,
        myAvatar,
        onToggleUserComposer,
        controls,
        draft,
        onDraftChange,
        onSendConversation,
        conversationSending,
        conversationError,
        noSend,
        communicatorOpen,
        onCommunicatorOpenChange,
        listCards,
        arasaacResults,
        arasaacLoading,
        onArasaacSearch,
        onAddArasaac,
        creatingLoading,
        historySuggestions,
        onPickHistory,
        dictationRecording,
        dictationParsing,
        onToggleDictation,
        onClearDraft,
        validateConversationText(draft.text),
        canModerate,
        onMessageAction,
        onDialogueQuickReply,
        onDismissDraft,
        onPlayConversationMessage,
        messengerSettings.ownMessageTapBehavior,
        onRepeatConversationMessage,
        typingName,
        onBack,
        { communicator(false, true) }
    ) {
        // The inline communicator gets the same draft, category and generated-text state objects,
        // so its writes appear here as draft and category changes with no extra callbacks.
        ConversationRouteInlineCommunicator(
            communicatorCategories = categories,
            communicatorCards = domainCards,
            draftState = draftState,
            sender = sender,
            mainViewModel = mainViewModel,
            conversationId = conversationId,
            inlinePickSequence = inlinePickSequence,
            inlineScope = scope,
            inlineGeneratedText = inlineGeneratedText,
            inlineCategoryId = communicatorCategoryState
        )
    }
}
