/*
 * Keeps one socket.io connection to the sync server open only while there are subscribers, the app
 * is in the foreground and canConnect holds. Every public entry point funnels into reconcile,
 * which either stops the socket or replaces it with one for the active group. Events from the
 * current socket show or hide a typing hint that hides itself after a timeout, and they can
 * request a pull through the coalescer. The pull runs an incremental sync and then refreshes the
 * conversation list. Connection progress is published as STOPPED, CONNECTING or JOINED, and socket
 * callbacks check socket identity so events from a replaced socket are ignored.
 */
package com.example.govori.network

import android.util.Log
import com.example.govori.data.GroupIds
import com.example.govori.messenger.MessengerConversationsRepository
import com.example.govori.utils.PrefsManager
import io.socket.client.IO
import io.socket.client.Socket
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Управляет live-socket мессенджера: подключение, комнаты, typing и событие
 * "есть новые данные -> дёрнуть обычный pull-sync".
 */
@Singleton
class MessengerRealtimeClient @Inject constructor(
    private val prefs: PrefsManager,
    private val syncService: SyncService,
    private val conversationsRepository: MessengerConversationsRepository,
) {
    private val clientId: String
        get() = prefs.realtimeClientId

    /**
     * SupervisorJob keeps one failed launch, such as a pull that throws, from cancelling the scope
     * for later typing timers and pulls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(RealtimeState.STOPPED)
    val state: StateFlow<RealtimeState> = _state.asStateFlow()
    private val _typing = MutableStateFlow<ConversationTyping?>(null)
    val typing: StateFlow<ConversationTyping?> = _typing.asStateFlow()

    /**
     * Reference count kept by acquire and release; release clamps at zero, so one acquire followed
     * by two releases leaves 0, not -1.
     */
    private var subscribers = 0
    private var foreground = true
    /**
     * Set when a socket is started and cleared by stop; joinedGroupId is set only after the server
     * confirms the join.
     */
    private var connectedGroupId: Int? = null
    private var joinedGroupId: Int? = null
    private var socket: Socket? = null
    private var typingHideJob: Job? = null

    /**
     * The group is read when the pull runs, so a pull that arrives after stop finds null and does
     * nothing; the sync runs before the list refresh so the refresh sees new data.
     */
    private val coalescer = RealtimePullCoalescer(
        pull = {
            val groupId = connectedGroupId ?: return@RealtimePullCoalescer
            syncService.syncIncrementalFromServer()
            // После синхронизации обновляем список чатов явно.
            conversationsRepository.refresh(groupId)
        }
    )

    /** Добавляет подписчика и пересчитывает подключение. */
    @Synchronized
    fun acquire() {
        subscribers += 1
        reconcile()
    }

    /** Убирает подписчика и пересчитывает подключение. */
    @Synchronized
    fun release() {
        subscribers = (subscribers - 1).coerceAtLeast(0)
        reconcile()
    }

    /** Приостанавливаем socket в фоне. */
    @Synchronized
    fun setForeground(value: Boolean) {
        // Repeating the same value returns early without reconnecting.
        if (foreground == value) return
        foreground = value
        reconcile()
    }

    /** После смены workspace пере-входим в соответствующую комнату. */
    @Synchronized
    fun onWorkspaceChanged() {
        reconcile()
    }

    /**
     * Every condition must hold; the session cookie is checked again in start because it can
     * disappear between the two calls.
     */
    private fun canConnect(): Boolean =
        !PrefsManager.isRealtimeDisabled &&
            prefs.isLoggedIn() &&
            !prefs.isServerSyncAuthBlocked() &&
            GroupIds.isServerBacked(prefs.activeGroupId) &&
            syncService.sessionCookieHeader() != null

    private fun reconcile() {
        // For example, one subscriber with foreground false gives false, which closes any open
        // socket.
        val shouldConnect = subscribers > 0 && foreground && canConnect()
        val activeGroupId = prefs.activeGroupId
        if (!shouldConnect) {
            stop()
            return
        }
        // An existing socket for the same group is kept; after a switch to another group the old
        // socket is stopped first, so at most one socket is held.
        if (socket != null && connectedGroupId == activeGroupId) return
        stop()
        start(activeGroupId)
    }

    private fun start(groupId: Int) {
        // If the cookie is missing, no socket is created and the state stays STOPPED from the
        // preceding stop.
        val cookie = syncService.sessionCookieHeader() ?: return
        val options = IO.Options.builder()
            .setExtraHeaders(mapOf("Cookie" to listOf(cookie)))
            .setReconnection(true)
            .build()
        val created = try {
            IO.socket(prefs.syncServerBaseUrl, options)
        } catch (error: Exception) {
            Log.w(TAG, "socket.io URI отвергнут: ${prefs.syncServerBaseUrl}", error)
            return
        }

        // Fields are set before connect so the handlers registered below already see this socket
        // as current.
        connectedGroupId = groupId
        socket = created
        _state.value = RealtimeState.CONNECTING

        // join is emitted on every connect event, so automatic reconnections re-enter the room.
        created.on(Socket.EVENT_CONNECT) { join(groupId) }
        created.on(Socket.EVENT_DISCONNECT) {
            joinedGroupId = null
            // Identity check: a late disconnect from an already replaced socket must not overwrite
            // the newer socket's state.
            if (socket === created) _state.value = RealtimeState.CONNECTING
        }
        created.on("communicator_sync_joined") {
            joinedGroupId = groupId
            if (socket === created) _state.value = RealtimeState.JOINED
        }
        listOf(
            "communicator_sync_changed",
            "chat_message",
            "chat_delivery",
            "chat_typing",
            "communicator_sync_rejected",
        ).forEach { event ->
            created.on(event) { args -> onEvent(created, event, args) }
        }
        created.connect()
    }

    private fun join(groupId: Int) {
        socket?.emit(
            "communicator_sync_join",
            JSONObject(
                mapOf(
                    "group_id" to groupId,
                    "client_id" to clientId,
                ),
            ),
        )
    }

    private fun onEvent(source: Socket, eventName: String, args: Array<out Any>) {
        if (socket !== source) return
        // Only a JSONObject first argument becomes a payload; anything else is passed as null and
        // the parser decides.
        val payload = (args.firstOrNull() as? JSONObject)?.toValueMap()
        val event = RealtimeEventParser.parse(eventName, payload) ?: return
        val groupId = connectedGroupId ?: return
        if (event.type == RealtimeEventType.REJECTED) {
            Log.w(TAG, "комната отказала: ${event.reason}")
            // This runs from a socket callback, not through the synchronized public methods, so it
            // takes the same lock before stopping.
            synchronized(this) { stop() }
            return
        }
        when (val action = event.typingSignal(groupId, clientId)) {
            is TypingSignal.Show -> showTyping(action.conversationId, action.sender)
            is TypingSignal.Hide -> if (_typing.value?.conversationId == action.conversationId) {
                hideTyping()
            }
            TypingSignal.Ignore -> Unit
        }
        // Typing handling and pulling are independent, so one event can do both.
        if (event.shouldTriggerPull(groupId, clientId)) {
            scope.launch { coalescer.request() }
        }
    }

    private fun showTyping(conversationId: Int?, sender: String) {
        // Cancelling the previous timer restarts the window: signals at 0 s and 4 s hide the hint
        // at 10 s.
        typingHideJob?.cancel()
        _typing.value = ConversationTyping(conversationId, sender)
        typingHideJob = scope.launch {
            delay(TYPING_HIDE_AFTER_MS)
            _typing.value = null
        }
    }

    /** Сразу скрывает подсказку о наборе текста. */
    fun dismissTyping() { hideTyping() }

    private fun hideTyping() {
        typingHideJob?.cancel()
        typingHideJob = null
        _typing.value = null
    }

    private fun stop() {
        // With no socket it still resets state, group and hint, so calling stop twice is harmless.
        val current = socket ?: run {
            _state.value = RealtimeState.STOPPED
            connectedGroupId = null
            hideTyping()
            return
        }
        // Leave is sent only when the server confirmed the join.
        joinedGroupId?.let { groupId ->
            current.emit(
                "communicator_sync_leave",
                JSONObject(
                    mapOf(
                        "group_id" to groupId,
                        "client_id" to clientId,
                    ),
                ),
            )
        }
        joinedGroupId = null
        // Removing the listeners first keeps this socket's own disconnect event from switching the
        // state back to CONNECTING.
        current.off()
        current.disconnect()
        current.close()
        socket = null
        connectedGroupId = null
        hideTyping()
        _state.value = RealtimeState.STOPPED
    }

    private companion object {
        const val TAG = "MessengerRealtime"
        const val TYPING_HIDE_AFTER_MS = 6_000L
    }
}
