/*
 * A function object that, given a group id, returns the repository's flow of conversation rows for
 * that group.
 */
package com.example.govori.viewmodel

import com.example.govori.messenger.ConversationRow
import com.example.govori.messenger.MessengerConversationsRepository
import kotlinx.coroutines.flow.Flow

/**
 * Reference to [MessengerConversationsRepository.observe].
 */
internal class MainViewModelMessengerConversations1(
    private val repository: MessengerConversationsRepository
) : (Int) -> Flow<List<ConversationRow>> {
    /**
     * Passes the id straight through, with no caching or filtering here.
     */
    override fun invoke(groupId: Int): Flow<List<ConversationRow>> =
        repository.observe(groupId)
}
