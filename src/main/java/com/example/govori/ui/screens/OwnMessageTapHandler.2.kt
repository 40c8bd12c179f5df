/*
 * Decides what a tap on one of the user's own messages does. If the suppression flag is set, the
 * tap is consumed; otherwise the configured behaviour picks play, send again or ask.
 */
package com.example.govori.ui.screens

import androidx.compose.runtime.MutableState

import com.example.govori.messenger.resolveOwnMessageTapAction

private class OwnMessageTapHandler(
  private val ownMessageTapBehavior: com.example.govori.messenger.OwnMessageTapBehavior,
  private val onPlayMessage: (com.example.govori.presentation.feed.FeedMessage) -> Unit,
  private val message: com.example.govori.presentation.feed.FeedMessage,
  private val onRepeatMessage: (com.example.govori.presentation.feed.FeedMessage) -> Unit,
  private val suppressNextTap: MutableState<Boolean>,
  private val askAboutMessage: MutableState<com.example.govori.presentation.feed.FeedMessage?>,
) : () -> Unit {
  override fun invoke() {
      // SelectMessageOnTap sets this flag, so the tap that follows a selection only resets it and
      // does nothing else.
      if (suppressNextTap.value) {
        suppressNextTap.value = false
        return
      }
      when (resolveOwnMessageTapAction(ownMessageTapBehavior, true, true)) {
        com.example.govori.messenger.OwnMessageTapAction.PLAY -> onPlayMessage(message)
        com.example.govori.messenger.OwnMessageTapAction.SEND_AGAIN -> onRepeatMessage(message)
        // ASK calls no callback; it only records the message in shared state.
        com.example.govori.messenger.OwnMessageTapAction.ASK -> askAboutMessage.value = message
      }
    }
}
