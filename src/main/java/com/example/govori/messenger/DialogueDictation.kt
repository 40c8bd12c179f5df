/*
 * Converts a dictation plan into draft cards and quick replies and merges it into a DialogueDraft.
 * It also joins recognized speech onto existing text and finds a matching earlier message. Both
 * public builders call the private card builder, and reply card keys nest under the prefix, e.g.
 * "p-reply-0-1".
 */
package com.example.govori.messenger

import kotlin.math.max

/**
 * Trims both inputs and joins them with one space, so "hello " plus " world" gives "hello world";
 * blank recognized text returns current unchanged and untrimmed.
 */
fun appendDictatedText(current: String, recognized: String): String {
    val cleanRecognized = recognized.trim()
    if (cleanRecognized.isEmpty()) return current
    val cleanCurrent = current.trim()
    return if (cleanCurrent.isEmpty()) cleanRecognized else "$cleanCurrent $cleanRecognized"
}

fun dictationDraftCards(
    plan: DialogueDictationPlan,
    keyPrefix: String,
    localCardId: (Int) -> Int? = { null },
    imageByLocalId: (Int) -> String? = { null },
): List<DialogueCard> = dictationDraftCards(
    source = plan.cards,
    text = plan.text,
    keyPrefix = keyPrefix,
    localCardId = localCardId,
    imageByLocalId = imageByLocalId,
)

fun dictationDraftQuickReplies(
    plan: DialogueDictationPlan,
    keyPrefix: String,
    localCardId: (Int) -> Int? = { null },
    imageByLocalId: (Int) -> String? = { null },
): List<DialogueQuickReply> = plan.quickReplies.mapIndexed { replyIndex, reply ->
    DialogueQuickReply(
        key = "$keyPrefix-reply-$replyIndex",
        text = reply.text,
        cards = dictationDraftCards(
            source = reply.cards,
            text = reply.text,
            keyPrefix = "$keyPrefix-reply-$replyIndex",
            localCardId = localCardId,
            imageByLocalId = imageByLocalId,
        ),
    )
}

/**
 * A local id is looked up only for cards that have a server id. When that id has no image, the
 * card's own image is used, and cards without a server id are marked proposed.
 */
private fun dictationDraftCards(
    source: List<DialogueDictationCard>,
    text: String,
    keyPrefix: String,
    localCardId: (Int) -> Int?,
    imageByLocalId: (Int) -> String?,
): List<DialogueCard> {
    // wordIndex counts words in this same text, so reply cards anchor in the reply's own text; a
    // wordCount below 1 becomes 1.
    val ranges = dialogueWordRanges(text)
    return source.mapIndexed { index, card ->
        val localId = card.serverCardId?.let(localCardId)
        DialogueCard(
            cardId = localId,
            name = card.name,
            image = localId?.let(imageByLocalId) ?: card.image,
            key = "$keyPrefix-$index",
            // Cards whose word is missing from the text go to its end.
            textAnchor = ranges.getOrNull(card.wordIndex)?.start ?: text.length,
            textWords = max(1, card.wordCount),
            proposed = card.serverCardId == null,
            arasaacId = card.arasaacId,
        )
    }
}

/**
 * Replaces the text and puts the caret at its end. The question flag can only be switched on, and
 * an empty reply list keeps the existing replies and focus.
 */
fun DialogueDraft.withDictationPlan(
    plan: DialogueDictationPlan,
    cards: List<DialogueCard>,
    quickReplies: List<DialogueQuickReply> = emptyList(),
): DialogueDraft = copy(
    text = plan.text,
    caret = plan.text.length,
    cards = cards,
    question = question || plan.isQuestion,
    quickReplies = quickReplies.ifEmpty { this.quickReplies },
    focusedReplyKey = if (quickReplies.isEmpty()) focusedReplyKey else null,
    activeCardKey = null,
)

fun findDialogueDictationPhrase(
    messages: List<ConversationMessage>,
    phrase: String,
): ConversationMessage? {
    val key = dialoguePhraseMatchKey(phrase)
    if (key.isEmpty()) return null

    return pickDialogueHistoryMessage(
        messages
            .asReversed()
            .filter { message ->
                isReusableDialogueMessage(message) &&
                    dialoguePhraseMatchKey(message.displayText) == key
            },
    )
}
