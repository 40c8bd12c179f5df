/*
 * Keeps a message composer's draft as immutable values: each DialogueDraft function returns a
 * changed copy and never edits the draft in place. Cards sit at character offsets into the draft
 * text, so text edits go through withText, which shifts those offsets with adjustDialogueAnchors.
 * The withFocused* functions send each edit either to the focused quick reply or to the top row.
 * Other functions rank cards and earlier messages against the word at the caret, build the send
 * payload with its question-mark handling, fill drafts from history picks, and convert cards and
 * quick replies to and from Gson JSON.
 */
package com.example.govori.messenger

import com.example.govori.utils.HistoryComboCard
import com.example.govori.utils.buildHistoryComboKey
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

const val DIALOGUE_HISTORY_SUGGESTIONS_LIMIT = 3
const val DIALOGUE_QUESTION_CARD_NAME = "?"
const val DIALOGUE_SEARCH_LIMIT = 8
const val DIALOGUE_SEARCH_MIN_TOKEN = 2

private const val TERMINAL_PUNCTUATION = ""
private val WORD_MATCHER = Regex("")
private val NAME_SPLITTER = Regex("")
private val WHITESPACE_RUN = Regex("")

/**
 * Reduces the draft to whether it has non-blank text and how many cards and quick replies it
 * holds.
 */
internal fun draftScrollSignals(draft: DialogueDraft): DialogueDraftScrollSignals =
    DialogueDraftScrollSignals(
        hasText = draft.text.isNotBlank(),
        cardCount = draft.cards.size,
        quickReplyCount = draft.quickReplies.size,
    )

/**
 * End is exclusive: a match over range 3..5 gives start 3, end 6, so substring(start, end) returns
 * the match.
 */
fun dialogueWordRanges(value: String): List<DialogueToken> =
    WORD_MATCHER.findAll(value).map { match ->
        DialogueToken(
            text = match.value,
            start = match.range.first,
            end = match.range.last + 1,
        )
    }.toList()

/**
 * Tries a word whose inclusive start..end range holds the caret, so a caret just after a word
 * still selects it. Otherwise it takes a preceding word separated from the caret only by blank
 * text: a word ending at 2 with blank text between 2 and caret 4 is returned.
 */
fun dialogueActiveToken(text: String, caret: Int): DialogueToken? {
    val words = dialogueWordRanges(text)
    // Clamping keeps the substring call below in bounds for out-of-range carets.
    val position = caret.coerceIn(0, text.length)
    words.firstOrNull { position in it.start..it.end }?.let { return it }
    // Scanning from the last word makes the nearest word before the caret win.
    return words.asReversed().firstOrNull { word ->
        word.end <= position && text.substring(word.end, position).isBlank()
    }
}

/**
 * Trims, lowercases and folds ё into е, so both spellings compare equal.
 */
fun normalizeDialogueName(value: String?): String =
    value.orEmpty()
        .trim()
        .lowercase()
        .replace('ё', 'е')

/**
 * Upper-cases only the first character and keeps the rest as typed. A blank or null token gives an
 * empty string.
 */
fun dialogueCardNameForToken(token: String?): String {
    val trimmed = token.orEmpty().trim()
    if (trimmed.isEmpty()) return ""
    return trimmed.first().uppercase() + trimmed.substring(1)
}

/**
 * Cards ranked 0 match the token as their whole name or as one of their words. Cards ranked 1 only
 * have a word starting with it. Ties are ordered by lowercased name and the result is cut to
 * limit.
 */
fun searchDialogueGroupCards(
    cards: List<DialogueCard>,
    token: String?,
    limit: Int = DIALOGUE_SEARCH_LIMIT,
): List<DialogueCard> {
    val normalized = normalizeDialogueName(token)
    // Tokens shorter than the minimum, such as one letter, return nothing.
    if (normalized.length < DIALOGUE_SEARCH_MIN_TOKEN) return emptyList()
    return cards
        .mapNotNull { card ->
            val name = normalizeDialogueName(card.name)
            val words = name.split(NAME_SPLITTER).filter { it.isNotEmpty() }
            when {
                name == normalized -> 0 to card
                normalized in words -> 0 to card
                words.any { it.startsWith(normalized) } -> 1 to card
                else -> null
            }
        }
        .sortedWith(compareBy({ it.first }, { it.second.name.lowercase() }))
        .take(limit)
        .map { it.second }
}

fun insertDialogueCard(cards: List<DialogueCard>, entry: DialogueCard): List<DialogueCard> {
    // Inserts before the first card with a strictly greater anchor, so equal anchors keep their
    // insertion order: anchors [0,5,9] with a new 5 give index 2.
    val insertAt = cards.indexOfFirst { it.textAnchor > entry.textAnchor }
        .takeIf { it >= 0 }
        ?: cards.size
    return cards.toMutableList().apply { add(insertAt, entry) }
}

/**
 * The start of the word at the caret, or the clamped caret when there is no such word.
 */
fun dialogueInsertionAnchor(text: String, caret: Int): Int =
    dialogueActiveToken(text, caret)?.start ?: caret.coerceIn(0, text.length)

/**
 * Finds the edited span by stripping the common prefix and suffix. Anchors after the span shift by
 * the length change but never drop below the prefix. Anchors inside the span collapse to the
 * prefix, and anchors at or before the prefix stay. Example: "ab cd" to "ab xcd" gives prefix 3,
 * oldEnd 3, newEnd 4 and shift 1, so a card at 3 moves to 4.
 */
fun adjustDialogueAnchors(
    cards: List<DialogueCard>,
    oldText: String,
    newText: String,
): List<DialogueCard> {
    var prefix = 0
    while (prefix < oldText.length && prefix < newText.length && oldText[prefix] == newText[prefix]) {
        prefix += 1
    }
    var oldEnd = oldText.length
    var newEnd = newText.length
    // Stopping at prefix keeps the suffix scan from reusing prefix characters, as in "aa" to
    // "aaa".
    while (oldEnd > prefix && newEnd > prefix && oldText[oldEnd - 1] == newText[newEnd - 1]) {
        oldEnd -= 1
        newEnd -= 1
    }
    val shift = newEnd - oldEnd
    return cards.map { card ->
        when {
            card.textAnchor >= oldEnd -> card.copy(textAnchor = (card.textAnchor + shift).coerceAtLeast(prefix))
            card.textAnchor > prefix -> card.copy(textAnchor = prefix)
            else -> card
        }
    }
}

/**
 * Card i gets the start of word i. Cards beyond the word count get text.length + index, which
 * keeps them after the text and in order.
 */
fun reanchorDialogueCards(cards: List<DialogueCard>, text: String): List<DialogueCard> {
    val starts = dialogueWordRanges(text).map { it.start }
    return cards.mapIndexed { index, card ->
        card.copy(textAnchor = starts.getOrElse(index) { text.length + index })
    }
}

/**
 * Anchors are adjusted against the old text before the copy replaces it. Once set, the question
 * flag stays set, and any "?" in the new text sets it.
 */
fun DialogueDraft.withText(value: String, caretPosition: Int = value.length): DialogueDraft {
    val caret = caretPosition.coerceIn(0, value.length)
    return copy(
        text = value,
        caret = caret,
        cards = adjustDialogueAnchors(cards, text, value),
        question = question || "?" in value,
        // Changing the text clears the active card; caret-only updates keep it.
        activeCardKey = if (value == text) activeCardKey else null,
    )
}

fun DialogueDraft.withCaret(position: Int): DialogueDraft =
    copy(caret = position.coerceIn(0, text.length))

/**
 * The key is kept only when a top-level card has it; otherwise the active card is cleared.
 */
fun DialogueDraft.withActiveCard(key: String?): DialogueDraft =
    copy(activeCardKey = key.takeIf { cardKey -> cards.any { it.key == cardKey } })

/** Word range covered by a draft card (`textAnchor` + `textWords`). */
fun dialogueCardWordRange(card: DialogueCard, text: String): DialogueToken? {
    // Anchors are turned into a span by looking at the current word positions.
    val words = dialogueWordRanges(text)
    // Picks the first word ending at or after the anchor; an anchor past every word gives null.
    val firstIdx = words.indexOfFirst { it.end >= card.textAnchor }
    if (firstIdx < 0) return null
    // A word count below 1 counts as 1, and the span is clamped to the last word: firstIdx 2 and
    // textWords 3 give 4, or 3 when only four words exist.
    val lastIdx = (firstIdx + maxOf(1, card.textWords) - 1).coerceAtMost(words.lastIndex)
    val start = words[firstIdx].start
    val end = words[lastIdx].end
    return DialogueToken(text.substring(start, end), start, end)
}

/**
 * Replaces the active card with [card] in place, keeping the old card's text anchor and
 * word count. Without a matching active card the card is added as a focused card.
 */
fun DialogueDraft.withPickedCard(card: DialogueCard): DialogueDraft {
    // Gives -1 when there is no active key or focusedCards has no card with that key.
    val index = activeCardKey?.let { key -> focusedCards.indexOfFirst { it.key == key } } ?: -1
    if (index < 0) return withFocusedCard(card).copy(activeCardKey = null)
    val old = focusedCards[index]
    val replaced = focusedCards.toMutableList().apply {
        // The picked card inherits the old card's anchor and word count, so it stays over the same
        // words.
        this[index] = card.copy(textAnchor = old.textAnchor, textWords = old.textWords)
    }
    // With no focused reply the updated list replaces the top-level cards; otherwise it replaces
    // the focused reply's cards.
    return if (focusedReplyKey == null) {
        copy(cards = replaced, activeCardKey = null)
    } else {
        copy(
            quickReplies = quickReplies.map { reply ->
                if (reply.key == focusedReplyKey) reply.copy(cards = replaced) else reply
            },
            activeCardKey = null,
        )
    }
}

/**
 * Only the editing history id survives; every other field takes its default.
 */
fun DialogueDraft.cleared(): DialogueDraft =
    DialogueDraft(editingHistoryId = editingHistoryId)

fun DialogueDraft.canClear(): Boolean =
    text.isNotBlank() || cards.isNotEmpty() || question || quickReplies.isNotEmpty()

/**
 * A question-mark card only sets the flag and is never stored as a card.
 */
fun DialogueDraft.withCard(card: DialogueCard): DialogueDraft {
    if (card.isQuestionMark) return copy(question = true)
    val anchor = dialogueInsertionAnchor(text, caret)
    return copy(cards = insertDialogueCard(cards, card.copy(textAnchor = anchor)))
}

/**
 * Out-of-range indices leave the draft unchanged.
 */
fun DialogueDraft.withoutCard(index: Int): DialogueDraft {
    if (index !in cards.indices) return this
    return copy(cards = cards.toMutableList().apply { removeAt(index) })
}

/**
 * After the move the cards are re-anchored by position, so the moved card takes the start of the
 * word at its new index.
 */
fun DialogueDraft.withCardMoved(from: Int, to: Int): DialogueDraft {
    if (from !in cards.indices || to !in cards.indices || from == to) return this
    val moved = cards.toMutableList().apply { add(to, removeAt(from)) }
    return copy(cards = reanchorDialogueCards(moved, text))
}

fun DialogueDraft.withNewQuickReply(key: String): DialogueDraft =
    copy(
        quickReplies = quickReplies + DialogueQuickReply(key = key),
        focusedReplyKey = key,
    )

/**
 * Removing the focused reply also clears the focus.
 */
fun DialogueDraft.withoutQuickReply(index: Int): DialogueDraft {
    if (index !in quickReplies.indices) return this
    val removed = quickReplies[index]
    return copy(
        quickReplies = quickReplies.toMutableList().apply { removeAt(index) },
        focusedReplyKey = focusedReplyKey.takeIf { it != removed.key },
    )
}

/**
 * A key that matches no reply leaves the draft unchanged.
 */
fun DialogueDraft.withFocus(replyKey: String?): DialogueDraft =
    if (replyKey == null) {
        copy(focusedReplyKey = null)
    } else if (quickReplies.any { it.key == replyKey }) {
        copy(focusedReplyKey = replyKey)
    } else {
        this
    }

fun DialogueDraft.withFocusedText(
    value: String,
    caretPosition: Int = value.length,
): DialogueDraft {
    // With no focused reply this goes through withText. caretPosition applies only there, because
    // reply text has no caret.
    val key = focusedReplyKey ?: return withText(value, caretPosition)
    return copy(
        quickReplies = quickReplies.map { reply ->
            if (reply.key == key) reply.copy(text = value) else reply
        },
    )
}

fun DialogueDraft.withFocusedCard(card: DialogueCard): DialogueDraft {
    // Reply cards are appended at the end with no insertion anchor, unlike top-row cards.
    val key = focusedReplyKey ?: return withCard(card)
    return copy(
        quickReplies = quickReplies.map { reply ->
            if (reply.key == key) reply.copy(cards = reply.cards + card) else reply
        },
    )
}

fun DialogueDraft.withoutFocusedCard(index: Int): DialogueDraft {
    val key = focusedReplyKey ?: return withoutCard(index)
    return copy(
        quickReplies = quickReplies.map { reply ->
            if (reply.key != key || index !in reply.cards.indices) {
                reply
            } else {
                reply.copy(cards = reply.cards.toMutableList().apply { removeAt(index) })
            }
        },
    )
}

fun DialogueDraft.withQuickReply(
    index: Int,
    transform: (DialogueQuickReply) -> DialogueQuickReply,
): DialogueDraft {
    if (index !in quickReplies.indices) return this
    return copy(
        quickReplies = quickReplies.mapIndexed { replyIndex, reply ->
            if (replyIndex == index) transform(reply) else reply
        },
    )
}

/**
 * Question-mark cards are stripped from every card list. When the draft is a question, a single
 * question card is placed both first and last: cards [A,B] become [?,A,B,?].
 */
fun buildDialogueSendPayload(
    draft: DialogueDraft,
    questionCard: DialogueCard? = null,
): DialogueSendPayload {
    val quickReplies = draft.quickReplies
        .map { reply ->
            val cards = reply.cards.filterNot { it.isQuestionMark }
            // A reply with empty text falls back to its card names joined by spaces.
            val text = reply.text.trim().ifEmpty {
                cards.joinToString(separator = " ") { it.name.trim() }.trim()
            }
            reply.copy(text = text, cards = cards)
        }
        .filter { it.text.isNotEmpty() || it.cards.isNotEmpty() }

    val topCards = draft.cards.filterNot { it.isQuestionMark }
    // The supplied question card has its key blanked; without one a plain "?" card is used.
    val question = questionCard?.copy(key = "") ?: DialogueCard(name = "?")
    return DialogueSendPayload(
        text = ensureDialogueQuestionMark(draft.text.trim(), draft.question),
        cards = if (draft.question) listOf(question) + topCards + listOf(question) else topCards,
        quickReplies = quickReplies,
    )
}

/**
 * Appends "?" only for a question whose text has no "?" and whose last character is not in
 * TERMINAL_PUNCTUATION. Empty text stays empty.
 */
fun ensureDialogueQuestionMark(text: String, isQuestion: Boolean): String {
    val normalized = text.trim()
    if (normalized.isEmpty()) return normalized
    return if (
        isQuestion &&
        "?" !in normalized &&
        normalized.lastOrNull()?.let { it.toString() !in TERMINAL_PUNCTUATION } == true
    ) {
        "$normalized?"
    } else {
        normalized
    }
}

/**
 * Same folding as normalizeDialogueName, with whitespace runs also collapsed to single spaces.
 */
fun normalizeDialogueTextKey(value: String?): String =
    value.orEmpty()
        .trim()
        .lowercase()
        .replace('ё', 'е')
        .replace(WHITESPACE_RUN, " ")

fun withoutTerminalDialogueQuestion(value: String?): String =
    normalizeDialogueTextKey(value).trimEnd(*charArrayOf()).trimEnd()

private val NON_WORD_RUN = Regex("")

/**
 * Replaces NON_WORD_RUN matches with spaces and trims, giving the key used to rank and dedupe
 * history phrases.
 */
fun dialoguePhraseMatchKey(value: String?): String =
    normalizeDialogueTextKey(value).replace(NON_WORD_RUN, " ").trim()

/**
 * The first candidate, or null for an empty list.
 */
fun pickDialogueHistoryMessage(candidates: List<ConversationMessage>): ConversationMessage? =
    candidates.firstOrNull()

/**
 * Index counts from the end of the list, so later messages rank first within a tier. Tiers: 0 for
 * an exact key match, 1 for a prefix match, 2 for containment.
 */
fun dialogueHistorySuggestions(
    messages: List<ConversationMessage>,
    query: String,
    draftHasCards: Boolean,
    limit: Int = DIALOGUE_HISTORY_SUGGESTIONS_LIMIT,
): List<ConversationMessage> {
    val normalizedQuery = dialoguePhraseMatchKey(query)
    // Queries whose key is shorter than the minimum return nothing.
    if (normalizedQuery.length < DIALOGUE_SEARCH_MIN_TOKEN) return emptyList()
    return messages.asReversed()
        .withIndex()
        .filter { isReusableDialogueMessage(it.value) }
        .mapNotNull { indexed ->
            val key = dialoguePhraseMatchKey(indexed.value.displayText)
            val tier = when {
                // Exact matches are left out while the draft already has cards.
                key == normalizedQuery -> if (draftHasCards) null else 0
                key.startsWith(normalizedQuery) -> 1
                normalizedQuery in key -> 2
                else -> null
            } ?: return@mapNotNull null
            Triple(tier, indexed.index, indexed.value)
        }
        .sortedWith(compareBy({ it.first }, { it.second }))
        .distinctBy { dialoguePhraseMatchKey(it.third.displayText) }
        .take(limit)
        .map { it.third }
}

/**
 * Needs non-blank text and at least one card.
 */
fun isReusableDialogueMessage(message: ConversationMessage): Boolean =
    normalizeDialogueTextKey(message.displayText).isNotEmpty() && message.cards.isNotEmpty()

/**
 * Question-mark cards are dropped and the question flag is taken from the message instead. Cards
 * get keys derived from keyPrefix and their position, and the anchor equals the card index. An
 * image found by card id replaces the stored one. The history id is kept only when editing and
 * when it is positive.
 */
fun dialogueDraftFromMessage(
    message: ConversationMessage,
    keyPrefix: String,
    editing: Boolean = false,
    imageByCardId: (Int) -> String? = { null },
): DialogueDraft =
    DialogueDraft(
        text = message.displayText,
        caret = message.displayText.length,
        cards = message.cards
            .filterNot { it.isQuestionMark }
            .mapIndexed { index, card ->
                card.copy(
                    key = "$keyPrefix-card-$index",
                    textAnchor = index,
                    image = card.cardId?.let(imageByCardId) ?: card.image,
                )
            },
        question = message.isQuestion,
        quickReplies = message.quickReplies.mapIndexed { replyIndex, reply ->
            reply.copy(
                key = "$keyPrefix-reply-$replyIndex",
                cards = reply.cards.mapIndexed { cardIndex, card ->
                    card.copy(
                        key = "$keyPrefix-reply-$replyIndex-card-$cardIndex",
                        image = card.cardId?.let(imageByCardId) ?: card.image,
                    )
                },
            )
        },
        editingHistoryId = message.historyId.takeIf { editing && it > 0 },
    )

/**
 * Returns nothing without a concrete card. A question gives only the key with a leading "?" card;
 * otherwise both the plain key and the "?" key are returned. Empty keys are dropped and duplicates
 * removed.
 */
fun dialogueLookupComboKeys(cards: List<DialogueCard>, question: Boolean): List<String> {
    val concrete = cards
        .filterNot { it.isQuestionMark }
        .map { card -> HistoryComboCard(card.cardId, card.name) }
    if (concrete.isEmpty()) return emptyList()
    val questionCard = HistoryComboCard(null, "?")
    val withQuestion = listOf(questionCard) + concrete
    return (if (question) listOf(buildHistoryComboKey(withQuestion))
    else listOf(buildHistoryComboKey(concrete), buildHistoryComboKey(withQuestion)))
        .filter { it.isNotEmpty() }
        .distinct()
}

/**
 * Applies a picked lookup result to the draft without sending it. A non-empty [phrase] text
 * replaces the focused reply's text, or the top row's text together with the phrase's quick
 * replies. Without phrase text, text the user has not edited is rebuilt from the card names.
 */
fun applyDialogueInlinePick(
    draft: DialogueDraft,
    generatedText: String,
    phrase: DialogueHistoryPhrase?,
    keyPrefix: String = "inline",
): DialogueInlinePick {
    // Gives phrase replies fresh keys built from keyPrefix and their indices.
    fun List<DialogueQuickReply>.rekeyed(): List<DialogueQuickReply> =
        mapIndexed { replyIndex, reply ->
            reply.copy(
                key = "$keyPrefix-reply-$replyIndex",
                cards = reply.cards.mapIndexed { cardIndex, card -> card.copy(key = "$keyPrefix-reply-$replyIndex-card-$cardIndex") },
            )
        }

    draft.focusedReply?.let { reply ->
        val replyReplaceable = reply.text.isBlank() || reply.text == generatedText
        val phraseText = phrase?.text?.trim().orEmpty()
        // No phrase text and edited reply text leave everything as is.
        if (phraseText.isEmpty() && !replyReplaceable) return DialogueInlinePick(draft, generatedText)
        val replyText = phraseText.ifEmpty {
            reply.cards.filterNot { it.isQuestionMark }.joinToString(separator = " ") { it.name.trim() }.trim()
        }
        return DialogueInlinePick(
            draft = draft.withFocusedText(replyText),
            generatedText = if (phraseText.isEmpty()) replyText else "",
        )
    }
    val topReplaceable = draft.text.isBlank() || draft.text == generatedText
    val phraseText = phrase?.text?.trim().orEmpty()
    // Phrase text replaces the top text even when the user edited it. This is a direct copy rather
    // than withText, so anchors and the active card are left unchanged.
    if (phraseText.isNotEmpty()) {
        val history = phrase!!
        return DialogueInlinePick(
            draft = draft.copy(
                text = phraseText,
                caret = phraseText.length,
                question = draft.question || history.cards.any { it.isQuestionMark },
                quickReplies = history.quickReplies.rekeyed(),
            ),
            generatedText = "",
        )
    }
    if (!topReplaceable) return DialogueInlinePick(draft, generatedText)
    // Card names are joined by spaces, and the result is also returned as generated text for the
    // next pick.
    val cardText = draft.cards.filterNot { it.isQuestionMark }.joinToString(separator = " ") { it.name.trim() }.trim()
    return DialogueInlinePick(
        draft = draft.copy(text = cardText, caret = cardText.length),
        generatedText = cardText,
    )
}

/**
 * Requires a messenger conversation and a positive history id. After that, either the account flag
 * or an active role profile listed among the moderators is enough.
 */
fun canModerateDialogueMessage(
    accountCanModerate: Boolean,
    moderatorProfileIds: Collection<Int>,
    activeRoleProfileId: Int?,
    isMessengerConversation: Boolean,
    messageHistoryId: Int,
): Boolean {
    if (!isMessengerConversation || messageHistoryId <= 0) return false
    return accountCanModerate || (activeRoleProfileId != null && activeRoleProfileId in moderatorProfileIds)
}

/** Looks the quoted message up by local history id first, then by server id. */
fun resolveDialogueQuotedMessage(
    message: ConversationMessage,
    messages: List<ConversationMessage>,
): ConversationMessage? {
    val localId = message.inReplyToLocalId
    if (localId != null) {
        // History id 0 never matches. A local id that finds nothing falls through to the server
        // id.
        messages.firstOrNull { it.historyId != 0 && it.historyId == localId }?.let { return it }
    }
    val serverId = message.inReplyToId
    if (serverId != null) {
        return messages.firstOrNull { it.serverId == serverId }
    }
    return null
}

/**
 * Question-mark cards become Question tiles. Otherwise the image found by card id wins over the
 * stored image, and a blank image gives a Name tile.
 */
fun dialogueTileKind(card: DialogueCard, imageByCardId: (Int) -> String?): DialogueTileKind {
    if (card.isQuestionMark) return DialogueTileKind.Question
    val image = card.cardId?.let(imageByCardId) ?: card.image
    return if (image.isNullOrBlank()) DialogueTileKind.Name(card.name) else DialogueTileKind.Image(image)
}

/** The message's cards, or cards built from its card ids when it has none. */
fun dialogueBubbleCards(
    message: ConversationMessage,
    nameByCardId: (Int) -> String?,
): List<DialogueCard> = message.cards.ifEmpty {
    // Each card id becomes a card named through the lookup, or with an empty name when the lookup
    // fails.
    message.cardIds.map { cardId -> DialogueCard(cardId = cardId, name = nameByCardId(cardId).orEmpty(), key = "legacy-$cardId") }
}

/** The trimmed image when it is an http(s) URL or an uploads/ path, otherwise null. */
fun sharedDialogueImage(image: String?): String? =
    image.orEmpty().trim().takeIf { it.isNotEmpty() && (it.startsWith("http://", ignoreCase = true) ||
        it.startsWith("https://", ignoreCase = true) || it.trimStart(*charArrayOf()).startsWith("uploads/", ignoreCase = true)) }

/**
 * Interpolates the id twice into a fixed static PNG URL.
 */
fun dialogueArasaacImageUrl(id: Int): String =
    "https://static.arasaac.org/pictograms/$id/${id}_300.png"

/**
 * Entries that are not objects, or have neither a name nor an id, are skipped. Key and anchor use
 * the raw array index, so after a skipped entry 1 the next card gets anchor 2.
 */
fun parseDialogueCards(json: String?): List<DialogueCard> =
    parseJsonArray(json).mapIndexedNotNull { index, element ->
        val card = element as? JsonObject ?: return@mapIndexedNotNull null
        val name = card.stringOrNull("name").orEmpty()
        val cardId = card.intOrNull("card_id") ?: card.intOrNull("")
        if (name.isBlank() && cardId == null) return@mapIndexedNotNull null
        DialogueCard(
            cardId = cardId,
            name = name,
            image = card.stringOrNull("image"),
            key = "snapshot-$index",
            textAnchor = index,
        )
    }

fun parseDialogueQuickReplies(json: String?): List<DialogueQuickReply> =
    parseJsonArray(json).mapIndexedNotNull { index, element ->
        val reply = element as? JsonObject ?: return@mapIndexedNotNull null
        // Nested cards are parsed by turning the inner array back into a string; a missing array
        // gives no cards.
        DialogueQuickReply(
            key = "snapshot-reply-$index",
            text = reply.stringOrNull("text").orEmpty(),
            cards = parseDialogueCards(reply.getAsJsonArray("cards")?.toString()),
        )
    }

/**
 * An empty list gives null rather than "[]".
 */
fun dialogueCardsToJson(cards: List<DialogueCard>): String? =
    if (cards.isEmpty()) null else dialogueCardsToJsonArray(cards).toString()

/** Serializes quick replies with their cards; null when there are none. */
fun dialogueQuickRepliesToJson(replies: List<DialogueQuickReply>): String? =
    if (replies.isEmpty()) null
    else JsonArray().apply {
        replies.forEach { reply ->
            add(JsonObject().apply {
                addProperty("text", reply.text)
                add("cards", dialogueCardsToJsonArray(reply.cards))
            })
        }
    }.toString()

/**
 * Only card_id, name and a non-blank image are written. Keys and anchors are not written, so
 * parsing regenerates them from position.
 */
private fun dialogueCardsToJsonArray(cards: List<DialogueCard>): JsonArray =
    JsonArray().apply {
        cards.forEach { card ->
            add(JsonObject().apply {
                card.cardId?.let { addProperty("card_id", it) }
                addProperty("name", card.name)
                card.image?.takeIf(String::isNotBlank)?.let { addProperty("image", it) }
            })
        }
    }

private fun parseJsonArray(json: String?): List<JsonElement> {
    val raw = json?.trim().orEmpty()
    if (raw.isEmpty()) return emptyList()
    // Malformed JSON or a non-array root yields an empty list.
    return runCatching { JsonParser().parse(raw).asJsonArray.toList() }.getOrDefault(emptyList())
}

/**
 * Blank and JSON-null values both read as null.
 */
private fun JsonObject.stringOrNull(key: String): String? =
    get(key)?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }

/**
 * Values that are missing, not numeric, zero or negative all give null.
 */
private fun JsonObject.intOrNull(key: String): Int? =
    runCatching { get(key)?.takeUnless { it.isJsonNull }?.asInt }.getOrNull()?.takeIf { it > 0 }
