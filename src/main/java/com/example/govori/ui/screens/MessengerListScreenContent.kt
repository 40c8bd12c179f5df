/*
 * Renders the messenger's conversation list as a full-screen lazy column, with a small capsule
 * holding an admin button drawn over its top-right corner. A caller builds the class from list
 * state and callbacks, then invokes it with the scaffold's padding. Every entry except the
 * conversation rows and the footer is a helper item, invoked with the item scope and 0. Entries
 * always appear in this order: the pinned communicator card, the error, the empty placeholder, the
 * conversation rows, the footer, the unpinned communicator banner and the jettons item.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.messenger.ConversationKind
import com.example.govori.messenger.ConversationRow

/**
 * Лента бесед (список чатов). `IconButton` — M3.
 */
internal class MessengerListScreenContent(
    private val communicatorPinned: Boolean,
    private val onOpenCommunicator: () -> Unit,
    private val errorMessage: String?,
    private val conversations: List<ConversationRow>,
    private val isLoaded: Boolean,
    private val viewerProfileId: Int?,
    private val onOpenFeed: (ConversationRow) -> Unit,
    private val onOpenConversation: ((ConversationRow) -> Unit)?,
    private val onOpenJettons: () -> Unit,
    private val onOpenAdmin: () -> Unit,
) {
    /**
     * Because this is an operator, an instance can be called like a composable function, for
     * example `content(padding)`.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 72.dp top padding keeps the first entry clear of the capsule, which the Box
            // draws later and so on top of the list.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .testTag("messengerList"),
                contentPadding = PaddingValues(
                    start = 12.dp,
                    top = 72.dp,
                    end = 12.dp,
                    bottom = 16.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Карточка коммуникатора: закреплённая — сверху, иначе — баннером внизу списка.
                if (communicatorPinned) {
                    item {
                        MessengerListPinnedToolItem(onOpenCommunicator)(this, 0)
                    }
                }
                // The error entry is added alongside the rows and does not replace them, so a
                // non-empty list stays visible under the message.
                if (errorMessage != null) {
                    item { MessengerListErrorItem(errorMessage)(this, 0) }
                }
                // The placeholder receives `isLoaded`, so an empty list can be shown differently
                // before and after loading.
                if (conversations.isEmpty()) {
                    item { MessengerListEmptyItem(isLoaded)(this, 0) }
                }
                // Rows are keyed by `id`, so ids must be unique: LazyColumn rejects duplicate
                // keys. The keys also keep each row's state when the list is reordered.
                items(
                    items = conversations,
                    key = { it.id },
                ) { row ->
                    val onClick: (() -> Unit)? = when (row.kind) {
                        // SELF rows always open the feed. Any other kind gets a null `onClick`
                        // when `onOpenConversation` is null, so the row has no click handler.
                        ConversationKind.SELF -> {
                            { onOpenFeed(row) }
                        }
                        else -> onOpenConversation?.let { cb -> { cb(row) } }
                    }
                    ConversationListRow(
                        row = row,
                        viewerProfileId = viewerProfileId,
                        onClick = onClick,
                    )
                }
                // The footer is always present, even when the list is empty, and it sits between
                // the rows and the trailing tool items.
                item { ListFooter() }
                if (!communicatorPinned) {
                    item {
                        MessengerListCommunicatorItem(onOpenCommunicator)(this, 0)
                    }
                }
                item {
                    MessengerListJettonsItem(onOpenJettons)(this, 0)
                }
            }
            // Капсула в правом верхнем углу с кнопкой администратора.
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("messengerListCapsule"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `onOpenAdmin` is passed through unchanged, so this button has no extra condition
                // or state of its own.
                IconButton(
                    onClick = onOpenAdmin,
                    modifier = Modifier.testTag("messengerListAdminButton"),
                ) {
                    AdminIcon()
                }
            }
        }
    }
}
