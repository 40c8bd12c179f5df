/*
 * Text to send in a dialogue, together with cards and quick replies.
 */
package com.example.govori.messenger

data class DialogueSendPayload(
  val text: String,
  val cards: List<DialogueCard>,
  val quickReplies: List<DialogueQuickReply>,
)
