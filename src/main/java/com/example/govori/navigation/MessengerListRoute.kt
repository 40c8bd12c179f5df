/*
 * Renders the messenger conversation list: it collects the view model's flows as lifecycle-aware
 * state, reloads conversations and participants whenever the active group changes, and turns the
 * screen's click callbacks into navigation.
 */
package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.example.govori.messenger.ConversationRow
import com.example.govori.messenger.communicatorPinnedInList
import com.example.govori.ui.screens.MessengerListScreen
import com.example.govori.viewmodel.MainViewModel

@Composable
fun MessengerListRoute(
    mainViewModel: MainViewModel,
    navController: NavController,
    requirePattern: Boolean,
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every delegated
    // read recomposes this route when its value changes.
    val conversations by mainViewModel.messengerConversations.collectAsStateWithLifecycle()
    val error by mainViewModel.conversationsError.collectAsStateWithLifecycle()
    val loaded by mainViewModel.conversationsLoaded.collectAsStateWithLifecycle()
    val activeGroupId by mainViewModel.prefs.activeGroupIdFlow.collectAsStateWithLifecycle()
    val participants by mainViewModel.messengerParticipants.collectAsStateWithLifecycle()
    val messengerSettings by mainViewModel.messengerSettings.collectAsStateWithLifecycle()
    // Derived on each recomposition from the messenger mode and used both as a screen flag and in
    // the communicator click branch, so the layout and the navigation choice come from the same
    // value.
    val communicatorPinnedInList = communicatorPinnedInList(messengerSettings.mode)

    // Runs on first composition and restarts, cancelling the previous run, each time activeGroupId
    // changes, so switching groups reloads both lists.
    LaunchedEffect(activeGroupId) {
        mainViewModel.refreshMessengerConversations()
        mainViewModel.refreshMessengerParticipants()
    }

    MessengerRealtimeEffect(mainViewModel)

    MessengerListScreen(
        conversations = conversations,
        currentProfileId = participants.currentProfileId,
        loaded = loaded,
        error = error,
        onConversationClick = { row: ConversationRow ->
            navController.navigate(Route.Conversation.withId(row.id))
        },
        onFeedClick = {
            navController.navigate(Route.Feed.path)
        },
        onCommunicatorClick = {
            if (communicatorPinnedInList) {
                // With a back stack of Main then MessengerList, this pops MessengerList and reuses
                // the existing Main entry instead of pushing a second one.
                navController.navigate(Route.Main.path) {
                    popUpTo(Route.Main.path) { inclusive = false }
                    launchSingleTop = true
                }
            } else {
                // Here the communicator is its own destination pushed above the list, so back
                // returns to the list.
                navController.navigate(Route.Communicator.path)
            }
        },
        communicatorPinnedInList = communicatorPinnedInList,
        onJettonsClick = {
            navController.navigate(Route.Jettons.path)
        },
        onAdminClick = {
            if (requirePattern) {
                // When a pattern is required, this click opens the pattern lock screen instead of
                // going to admin directly.
                navController.navigate(Route.PatternLock.path)
            } else {
                navController.navigate(Route.Admin.path)
            }
        },
    )
}
