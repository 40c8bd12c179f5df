package com.example.govori.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Selects a message and arms one-time suppression of the tap that follows.
 */
internal class SelectMessageOnTap(
  private val message: com.example.govori.presentation.feed.FeedMessage,
  private val suppressNextTap: MutableState<Boolean>,
  private val messageActionTarget: MutableState<com.example.govori.presentation.feed.FeedMessage?>,
) : () -> Unit {
  override fun invoke() {
      // The tap that follows this gesture is swallowed by the tap handler.
      suppressNextTap.value = true
      // A non-null target switches the composer into action mode.
      messageActionTarget.value = message
    }
}
