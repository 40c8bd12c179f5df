/*
 * Ends the conversation compose session for a conversation id when that id changes or the
 * composable leaves composition.
 */
package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.example.govori.viewmodel.MainViewModel

@Composable
internal fun ConversationComposeEndEffect(mainViewModel: MainViewModel, conversationId: Int) {
    // A changed conversationId disposes the old effect, ending the previous id.
    DisposableEffect(conversationId) {
        onDispose {
            mainViewModel.conversationCompose.end(conversationId)
        }
    }
}
