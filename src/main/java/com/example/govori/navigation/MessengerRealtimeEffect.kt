package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.govori.viewmodel.MainViewModel

/**
 * Keeps the realtime connection held for as long as this composable is in composition, with one
 * release for every acquire.
 */
@Composable
fun MessengerRealtimeEffect(mainViewModel: MainViewModel) {
    val activeGroupId by mainViewModel.prefs.activeGroupIdFlow.collectAsStateWithLifecycle()
    // Re-run on every active group change: notify the realtime client and hold it while composed.
    DisposableEffect(activeGroupId) {
        mainViewModel.messengerRealtime.onWorkspaceChanged()
        mainViewModel.messengerRealtime.acquire()
        // Disposal runs before the next key's effect, so the release lands before the new acquire
        // and the hold count never stacks.
        onDispose { mainViewModel.messengerRealtime.release() }
    }
}
