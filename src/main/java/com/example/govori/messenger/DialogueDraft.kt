package com.example.govori.messenger

data class DialogueDraft(
    val text: String = "",
    val caret: Int = 0,
    val cards: List<DialogueCard> = emptyList(),
    val question: Boolean = false,
    val quickReplies: List<DialogueQuickReply> = emptyList(),
    val editingHistoryId: Int? = null,
    val focusedReplyKey: String? = null,
    val activeCardKey: String? = null
) {
    /**
     * Blank or whitespace-only text counts as empty; the caret and the question flag are ignored.
     */
    val isEmpty: Boolean
        get() = text.isBlank() && cards.isEmpty() && quickReplies.isEmpty()

    val focusedReply: DialogueQuickReply?
        get() {
            // With no focus key there is no focused reply, even if some reply has a null-like key.
            val key = focusedReplyKey ?: return null
            // An unknown key yields null, so the focused getters fall back to the draft's own text
            // and cards.
            return quickReplies.firstOrNull { it.key == key }
        }

    /** Текст фокусной фразы; при отсутствии фокуса — общий текст черновика. */
    val focusedText: String
        get() = focusedReply?.text ?: text

    /** Карточки фокусной фразы; при отсутствии фокуса — общий набор реплики. */
    val focusedCards: List<DialogueCard>
        get() = focusedReply?.cards ?: cards
}
