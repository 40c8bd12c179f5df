package com.example.govori.messenger

import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.MessageReceiptSummary
import com.example.govori.network.ConversationTyping
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

const val GROUP_COMMUNICATOR_VOICE = "group-communicator"
const val MAX_MESSAGE_CHARACTERS = 500
const val MAX_MESSAGE_WORDS = 50

private val MESSAGE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val MESSAGE_DATE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM, HH:mm")
private val MESSAGE_FULL_DATE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm")
private val WHITESPACE = Regex("\\s+")

fun buildConversationMessages(
    history: List<CommunicatorHistoryEntity>,
    receipts: List<MessageReceiptSummary> = emptyList(),
): List<ConversationMessage> {
    // Receipts are keyed by backend id; with duplicate historyId entries the last one wins.
    val receiptsByMessage = receipts.associateBy(MessageReceiptSummary::historyId)
    // Sorting by createdAt then id keeps the order stable for messages created in the same second.
    return history.sortedWith(compareBy(CommunicatorHistoryEntity::createdAt, CommunicatorHistoryEntity::id))
        .map { item ->
            ConversationMessage(
                key = item.id,
                historyId = item.id,
                serverId = item.backendId,
                text = item.text.trim(),
                cardIds = item.cardIdsCsv.split(',').mapNotNull { it.trim().toIntOrNull() },
                cardLabels = emptyList(),
                cards = parseDialogueCards(item.cardsSnapshot),
                quickReplies = parseDialogueQuickReplies(item.quickReplies),
                inReplyToId = item.inReplyToId,
                inReplyToLocalId = item.inReplyToLocalId,
                senderProfileId = item.senderProfileId,
                sender = item.sender,
                createdAt = item.createdAt,
                isPending = item.backendId == null,
                receipt = item.backendId?.let(receiptsByMessage::get),
            )
        }
}

fun resolveBubbleSideProfileId(
    participants: List<ConversationRowParticipant>,
    currentProfileId: Int?,
): Int? {
    // A participant flagged isUser always wins the bubble side, even over currentProfileId; the
    // current profile is used only when no row is a user.
    participants.firstOrNull(ConversationRowParticipant::isUser)?.profileId?.let { return it }
    if (currentProfileId != null && participants.any { it.profileId == currentProfileId }) {
        return currentProfileId
    }
    return participants.firstOrNull()?.profileId
}

fun canSwitchConversationRole(
    kind: ConversationKind,
    canPost: Boolean,
    singleDeviceDialogueEnabled: Boolean,
    participants: List<ConversationRowParticipant>,
    currentProfileId: Int?,
    localOneDevice: Boolean = false,
): Boolean {
    // Role switching exists only in a direct conversation with exactly two participants where
    // posting is allowed; localOneDevice then skips the profile membership check.
    if (kind != ConversationKind.DIRECT || !canPost || participants.size != 2) return false
    if (localOneDevice) return true
    return singleDeviceDialogueEnabled &&
        currentProfileId != null &&
        participants.any { it.profileId == currentProfileId }
}

fun resolveActiveRoleProfileId(
    selectedRoleProfileId: Int?,
    participants: List<ConversationRowParticipant>,
    currentProfileId: Int?,
): Int? {
    // A selected role outside the participant list is ignored and falls back to currentProfileId,
    // which may itself be null.
    if (selectedRoleProfileId != null && participants.any { it.profileId == selectedRoleProfileId }) {
        return selectedRoleProfileId
    }
    return currentProfileId
}

fun ConversationMessage.isOutgoing(bubbleSideProfileId: Int?): Boolean =
    bubbleSideProfileId != null && senderProfileId == bubbleSideProfileId

fun ConversationMessage.isOwn(viewerProfileId: Int?): Boolean =
    viewerProfileId != null && senderProfileId == viewerProfileId

/** Роль отправителя для текущего профиля: user или companion. */
fun resolveConversationSender(
    participants: List<ConversationRowParticipant>,
    currentProfileId: Int?,
): String? {
    val role = participants.firstOrNull { it.profileId == currentProfileId } ?: return null
    return if (role.isUser) "user" else "companion"
}

fun resolveHeaderSides(
    kind: ConversationKind,
    participants: List<ConversationRowParticipant>,
    bubbleSideProfileId: Int?,
    activeRoleProfileId: Int? = null,
    canSwitchRole: Boolean = false,
    typingSender: String? = null,
): ConversationHeaderSides? {
    if (kind != ConversationKind.DIRECT || participants.size != 2) return null
    // пока имена участников не пришли, заголовок не показываем
    if (participants.any { it.name.isBlank() }) return null
    // The partner chip is the participant matching bubbleSideProfileId; with a null bubble side
    // there is no partner and the header is not built.
    val partner = participants.firstOrNull { bubbleSideProfileId != null && it.profileId == bubbleSideProfileId } ?: return null
    // "me" is the other participant, so with two rows me and partner are always distinct when both
    // are found.
    val me = participants.firstOrNull { bubbleSideProfileId == null || it.profileId != bubbleSideProfileId } ?: return null
    fun chip(participant: ConversationRowParticipant): ConversationSideChip {
        val pid = participant.profileId
        val isActive = activeRoleProfileId != null && pid == activeRoleProfileId
        val side = if (participant.isUser) "user" else "companion"
        val status = when {
            // Typing is matched by side ("user"/"companion"), not by profile, and takes priority
            // over SPEAKING.
            typingSender != null && typingSender == side -> ConversationRoleStatus.TYPING
            canSwitchRole && isActive -> ConversationRoleStatus.SPEAKING
            else -> ConversationRoleStatus.NONE
        }
        return ConversationSideChip(participant, isActive, status)
    }
    return ConversationHeaderSides(
        chip(me),
        chip(partner),
        canSwitchRole = canSwitchRole,
    )
}

/** Состав групповой переписки для шапки: [me] — пользователь, остальные участники — по порядку. */
fun resolveHeaderRoster(
    kind: ConversationKind,
    participants: List<ConversationRowParticipant>,
    authors: Map<Int, ConversationBubbleAuthor> = emptyMap(),
): ConversationHeaderRoster? {
    if (kind != ConversationKind.GROUP) return null
    // Without a user row that has a non-blank name, no roster is built.
    val me = participants.firstOrNull { it.isUser && it.name.isNotBlank() } ?: return null
    fun fresh(row: ConversationRowParticipant): ConversationRowParticipant {
        val author = authors[row.profileId] ?: return row
        return row.copy(
            name = author.name.ifBlank { row.name },
            photoUrl = author.photoUrl ?: row.photoUrl,
        )
    }
    return ConversationHeaderRoster(
        user = fresh(me),
        others = participants
            .asSequence()
            .filter { it.profileId != me.profileId }
            .map(::fresh)
            .toList(),
    )
}

/**
 * Имена и аватарки собеседников: сначала из строк чата, затем поверх них —
 * из снимка участников.
 */
fun buildConversationAuthors(
    participants: List<ConversationRowParticipant>,
    snapshot: List<MessengerParticipant>,
): Map<Int, ConversationBubbleAuthor> = buildMap {
    // Snapshot entries are written second, so for the same profileId they overwrite the name and
    // photo from chat rows.
    participants.forEach { this[it.profileId] = ConversationBubbleAuthor(it.name, it.photoUrl) }
    snapshot.forEach { this[it.profileId] = ConversationBubbleAuthor(it.effectiveName, it.photoUrl) }
}

/** Набросок без автора или от профиля стороны пузыря считается исходящим. */
fun composerDraftIsOutgoing(composerProfileId: Int?, bubbleSideProfileId: Int?): Boolean =
    composerProfileId == null || composerProfileId == 0 || composerProfileId == bubbleSideProfileId

/** Автор аватарки набора: для исходящего наброска — `null`, иначе — автор наборщика. */
fun resolveComposerAvatarAuthor(
    composerProfileId: Int?,
    bubbleSideProfileId: Int?,
    authors: Map<Int, ConversationBubbleAuthor>,
): ConversationBubbleAuthor? =
    if (composerDraftIsOutgoing(composerProfileId, bubbleSideProfileId)) null
    else composerProfileId?.let { authors[it] }

/**
 * После сообщения коммуникатор сбрасывается, только если его отправил
 * один из своих профилей этого устройства.
 */
fun shouldResetCommunicatorAfterMessage(
    latestSenderProfileId: Int?,
    ownProfileIds: Set<Int>,
): Boolean = latestSenderProfileId != null && latestSenderProfileId in ownProfileIds

/** Кто печатает — если событие относится к открытой переписке. */
fun visibleTypingSender(typing: ConversationTyping?, conversationId: Int): String? =
    typing?.takeIf { it.conversationId == conversationId }?.sender

/**
 * Элементы композера диалога для отправителя [sender]. Для пользователя каналы ввода
 * включаются флагами [userInputCards], [userInputText] и [userInputAudio];
 * собеседнику доступны все каналы. Голосовой ввод требует [dictationEnabled].
 */
fun resolveDialogueComposerControls(
    sender: String?,
    canPost: Boolean,
    userInputCards: Boolean,
    userInputText: Boolean = true,
    userInputAudio: Boolean = true,
    draftText: String = "",
    inlineCommunicatorOpen: Boolean = false,
    dictationEnabled: Boolean = true,
    userTextEditorOpen: Boolean = false,
): DialogueComposerControls {
    if (!canPost || sender == null) {
        return DialogueComposerControls(visible = false)
    }
    val isUser = sender == "user"
    val hasDraftText = draftText.isNotBlank()
    // Порядок каналов — выбор карт → клавиатура → голос.
    val channels = buildSet {
        // The user gets the simple card picker and only when enabled; the companion always gets
        // the advanced one.
        if (!isUser || userInputCards) add(
            if (isUser) DialogueInputChannel.CARDS_SIMPLE else DialogueInputChannel.CARDS_ADVANCED,
        )
        if (!isUser || userInputText) add(DialogueInputChannel.KEYBOARD)
        // Voice also requires dictationEnabled, even for the companion.
        if ((!isUser || userInputAudio) && dictationEnabled) add(DialogueInputChannel.VOICE)
    }
    // Пользователю клавиатура показывается только при открытом текстовом редакторе.
    val showKeyboard = !isUser || userTextEditorOpen
    val effective = channels
        .filter { channel ->
            when (channel) {
                // Keyboard and voice are hidden while there is draft text.
                DialogueInputChannel.KEYBOARD,
                DialogueInputChannel.VOICE -> !hasDraftText
                DialogueInputChannel.CARDS_SIMPLE,
                DialogueInputChannel.CARDS_ADVANCED -> !hasDraftText || inlineCommunicatorOpen || !showKeyboard
            }
        }
        .toSet()
    return DialogueComposerControls(
        visible = channels.isNotEmpty(),
        isUser = isUser,
        channels = channels,
        visibleChannels = effective,
        editor = showKeyboard,
        textEditable = DialogueInputChannel.KEYBOARD in channels,
        cardsCta = !showKeyboard && DialogueInputChannel.CARDS_SIMPLE in effective,
        companionTools = !isUser,
    )
}

/** Свой ход пользователя показывает текстовый редактор в переписке. */
fun dialogueUserComposerOpen(
    userTextEditorOpen: Boolean,
    draftText: String,
    draftCardCount: Int,
): Boolean = userTextEditorOpen || draftText.isNotBlank() || draftCardCount > 0

/** Правка текста принимается, если редактор открыт или входящий текст пуст. */
fun dialogueComposerAcceptsTextEdit(editorOpen: Boolean, incomingText: String): Boolean =
    editorOpen || incomingText.isEmpty()

/**
 * Подсказка ввода: в собственной ленте — общая, пользователь пишет собеседнику,
 * собеседник — пользователю.
 */
fun dialogueComposerPlaceholder(isUser: Boolean, selfFeed: Boolean): String = when {
    selfFeed -> "Сообщение…"
    isUser -> "Сообщение собеседнику…"
    else -> "Сообщение пользователю…"
}

fun dialogueCommunicatorSurface(open: Boolean, controls: DialogueComposerControls): DialogueCommunicatorSurface =
    when (controls.cardsChannel) {
        null -> DialogueCommunicatorSurface.NONE
        // The simple card channel opens as a sheet; any other card channel opens inline, both only
        // when open and the controls are visible.
        DialogueInputChannel.CARDS_SIMPLE -> if (open && controls.visible) {
            DialogueCommunicatorSurface.SHEET
        } else {
            DialogueCommunicatorSurface.NONE
        }
        else -> if (open && controls.visible) DialogueCommunicatorSurface.INLINE else DialogueCommunicatorSurface.NONE
    }

/**
 * Голос реплики для TTS: нейроголос Yandex при заданном голосе спикера этого
 * провайдера, голос устройства при любом другом заданном голосе; без голоса
 * спикера решает нейро-флаг группы.
 */
fun resolveMessageVoice(voice: ParticipantVoice?, groupUsesNeuralVoice: Boolean): ConversationVoice {
    // A blank voiceId is treated as absent, so the group flag decides.
    val voiceId = voice?.voiceId?.takeIf { it.isNotBlank() }
    return when (voiceId) {
        // Neural(null) means a neural voice without a specific speaker voice.
        null -> if (groupUsesNeuralVoice) ConversationVoice.Neural(null) else ConversationVoice.Device
        // Личный голос спикера сильнее флага группы.
        else ->
            if (voice?.voiceProvider == "yandex") ConversationVoice.Neural(voiceId)
            else ConversationVoice.Device
    }
}

/** Голос реплики по участнику переписки. */
fun resolveMessageVoice(participant: MessengerParticipant?, groupUsesNeuralVoice: Boolean): ConversationVoice =
    resolveMessageVoice(
        participant?.let { ParticipantVoice(it.voiceProvider, it.voiceId) },
        groupUsesNeuralVoice,
    )

/**
 * Голоса участников, если они известны или участники уже запрошены; иначе null.
 */
fun knownParticipantVoices(rows: ParticipantVoices, participantsRequested: Boolean): ParticipantVoices? =
    if (rows.byProfileId.isNotEmpty() || participantsRequested) rows else null

fun shouldClearSelectionAfterPlay(clearOnPlaySetting: Boolean, inConversation: Boolean): Boolean =
    clearOnPlaySetting || inConversation

/**
 * Сигнал набора из панели выбора — только пока там что-то выбрано и известен отправитель.
 */
fun shouldPingTypingForPanelSelection(panelSelectionCount: Int, sender: String?): Boolean =
    sender != null && panelSelectionCount > 0

/**
 * Проверка текста сообщения по лимитам символов и слов. Возвращает текст ошибки или null.
 */
fun validateConversationText(value: String): String? {
    // Length and word limits are checked on the trimmed text, so surrounding spaces never count.
    // Characters are checked first, so a 600-character single word reports the character limit,
    // not the word one.
    val text = value.trim()
    if (text.length > MAX_MESSAGE_CHARACTERS) {
        return "Сообщение должно быть не длиннее 500 символов"
    }
    // Splitting an empty string would yield one element, so empty text is counted as zero words
    // explicitly; "a  b\tc" counts as 3 because any whitespace run is one separator.
    val words = if (text.isEmpty()) 0 else WHITESPACE.split(text).size
    if (words > MAX_MESSAGE_WORDS) {
        return "Сообщение должно содержать не больше 50 слов"
    }
    return null
}

/** Новая входящая (не собственная, не уже оглашённая) — кандидат на оглашение. */
fun pickIncomingToAnnounce(
    known: Set<Int>,
    messages: List<ConversationMessage>,
    ownProfileIds: Set<Int>,
): ConversationMessage? = messages.reversed().firstOrNull { message ->
    message.key !in known && !message.isFromThisDevice(ownProfileIds)
}

/** Реплика считается своей, если её отправил один из профилей этого устройства. */
fun ConversationMessage.isFromThisDevice(ownProfileIds: Set<Int>): Boolean =
    senderProfileId != null && senderProfileId in ownProfileIds

/**
 * Профили, чьи реплики считаются своими на этом устройстве: владелец сеанса и
 * текущая активная роль.
 */
internal fun conversationOwnProfileIds(
    currentProfileId: Int?,
    activeRoleProfileId: Int?,
): Set<Int>? = currentProfileId?.let {
    // Without a session profile the set is null rather than empty, which makes
    // resolveConversationAnnouncement return null.
    setOfNotNull(it, activeRoleProfileId)
}

/**
 * Реплика для оглашения при открытии переписки: при unreadAtOpen <= 0 — null,
 * иначе последняя реплика, если она не своя.
 */
fun pickUnreadToAnnounce(
    messages: List<ConversationMessage>,
    ownProfileIds: Set<Int>,
    unreadAtOpen: Int,
): ConversationMessage? {
    // Only the last message is considered: if it is own, nothing is announced even when older
    // messages are unread.
    if (unreadAtOpen <= 0) return null
    val latest = messages.lastOrNull() ?: return null
    return latest.takeIf { !it.isFromThisDevice(ownProfileIds) }
}

/**
 * Решение об оглашении: при первой загрузке (known == null) — непрочитанная последняя
 * реплика, дальше — новые входящие. Вместе с репликой возвращаются ключи всех реплик.
 */
fun resolveConversationAnnouncement(
    known: Set<Int>?,
    messages: List<ConversationMessage>?,
    ownProfileIds: Set<Int>?,
    voicesReady: Boolean,
    unreadAtOpen: Int?,
    announceLastOnOpen: Boolean = false,
): ConversationAnnouncement? {
    // Nothing is decided until voices, messages, own profiles and the unread count are all known;
    // returning null leaves known unchanged so the first-load path runs later.
    if (!voicesReady || messages == null || ownProfileIds == null || unreadAtOpen == null) return null
    val spoken = if (known == null) {
        pickUnreadToAnnounce(
            messages,
            ownProfileIds,
            if (announceLastOnOpen) 1 else unreadAtOpen,
        )
    } else pickIncomingToAnnounce(known, messages, ownProfileIds)
    // All current keys become known, including own and unannounced ones, so each message is
    // considered for announcement only once.
    return ConversationAnnouncement(spoken, messages.mapTo(mutableSetOf(), ConversationMessage::key))
}

/**
 * Время реплики: сегодня — «HH:mm», в этом году — «ДД.ММ, HH:mm», иначе — с годом.
 * epochSeconds <= 0 → пустая строка.
 */
fun formatMessageTime(
    epochSeconds: Long,
    zone: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zone),
): String {
    // Zero or negative timestamps mean no time and render as an empty string.
    if (epochSeconds <= 0L) return ""
    val value = Instant.ofEpochSecond(epochSeconds).atZone(zone)
    val date = value.toLocalDate()
    val formatter = when {
        // today is computed in the same zone as the message, so a message shortly after midnight
        // in that zone counts as today.
        date == today -> MESSAGE_TIME_FORMAT
        // The same year but another day omits the year, for example "05.03, 14:20".
        date.year == today.year -> MESSAGE_DATE_TIME_FORMAT
        else -> MESSAGE_FULL_DATE_TIME_FORMAT
    }
    return formatter.format(value)
}
