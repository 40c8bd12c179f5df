/*
 * Builds the messenger's conversation list. MessengerListScreen wraps a Scaffold that uses only
 * the status-bar inset. It passes every input and callback to MessengerListScreenContent under
 * different parameter names, then applies the result to the Scaffold's padding. ListFooter and
 * AdminIcon are small internal pieces: a padded, tagged divider and the overflow-menu icon.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.messenger.ConversationRow

/**
 * Список диалогов мессенджера: строки бесед, инструменты (лента, коммуникатор, жетоны) и кнопка
 * администратора. Тело — [MessengerListScreenContent].
 */
@Composable
fun MessengerListScreen(
    conversations: List<ConversationRow>,
    currentProfileId: Int?,
    loaded: Boolean,
    error: String?,
    onConversationClick: (ConversationRow) -> Unit,
    onFeedClick: () -> Unit,
    onCommunicatorClick: () -> Unit,
    communicatorPinnedInList: Boolean,
    onJettonsClick: () -> Unit,
    onAdminClick: () -> Unit,
) {
    // Only the status bar is passed as padding: the list pads itself for the navigation bar.
    Scaffold(
        contentWindowInsets = WindowInsets.statusBars,
    ) { padding ->
        MessengerListScreenContent(
            communicatorPinned = communicatorPinnedInList,
            onOpenCommunicator = onCommunicatorClick,
            errorMessage = error,
            conversations = conversations,
            isLoaded = loaded,
            viewerProfileId = currentProfileId,
            // The SELF row opens the user's own feed, whichever row it is.
            onOpenFeed = { onFeedClick() },
            onOpenConversation = onConversationClick,
            onOpenJettons = onJettonsClick,
            onOpenAdmin = onAdminClick,
        )(padding)
    }
}

/** Separates the conversations from the tool rows below them. */
@Composable
internal fun ListFooter() {
    // The divider gets 8 dp above and below and carries its own test tag, so tests can find where
    // the conversations end.
    HorizontalDivider(
        modifier = Modifier
            .padding(vertical = 8.dp)
            .testTag("messengerListFooter"),
    )
}

/** The admin entry icon, the same menu icon as the communicator's top bar. */
@Composable
internal fun AdminIcon() {
    // The content description is the only text on the icon, so screen readers and tests find the
    // admin entry by it.
    Icon(Icons.Default.MoreVert, contentDescription = "Меню")
}
