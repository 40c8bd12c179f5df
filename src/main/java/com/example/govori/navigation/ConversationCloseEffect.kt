/*
 * Closes the conversation in MainViewModel once, when this composable leaves composition.
 */
package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.example.govori.viewmodel.MainViewModel

@Composable
internal fun ConversationCloseEffect(mainViewModel: MainViewModel) {
    // Keying on Unit means no restart on recomposition.
    DisposableEffect(Unit) {
        onDispose { mainViewModel.closeConversation() }
    }
}
