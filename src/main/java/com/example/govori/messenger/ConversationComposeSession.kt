package com.example.govori.messenger

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the conversation the user is currently composing in, if any.
 */
@Singleton
class ConversationComposeSession @Inject constructor() {

    /**
     * Backing state starts empty, so no conversation is active until begin is called.
     */
    private val _active = MutableStateFlow<ConversationCompose?>(null)
    val active: StateFlow<ConversationCompose?> = _active.asStateFlow()

    val current: ConversationCompose?
        get() = _active.value

    /**
     * A new begin replaces any active conversation outright; the previous one is not ended first.
     */
    fun begin(compose: ConversationCompose) {
        _active.value = compose
    }

    /**
     * Only clears the conversation that ended — never blanks another
     * conversation's routing.
     */
    fun end(conversationId: Int) {
        // A stale end from a closed conversation leaves a newer active one in place.
        if (_active.value?.conversationId == conversationId) _active.value = null
    }
}
