/*
 * Pairs a draft with generated text; neither field has a default.
 */
package com.example.govori.messenger

data class DialogueInlinePick(
    val draft: DialogueDraft,
    val generatedText: String
)
