/*
 * Queues local changes as outbox rows and sends them later. Each enqueue method encodes a small
 * payload of local ids with the shared Json settings, stores one row for the active group (for the
 * collapsing types it only signals when an identical row is already pending), then signals the
 * wakeup channel. The loop from start() and every flushNow() call pass through one mutex into the
 * flush engine, which calls dispatch() for each due row. dispatch decodes the payload by type,
 * reads the current local rows and calls SyncService. The loop then sleeps until the next due
 * time, a wakeup or the idle limit.
 */
package com.example.govori.outbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.example.govori.data.BillingUsageEventDao
import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryDao
import com.example.govori.data.CategoryEntity
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.OutboxDao
import com.example.govori.data.OutboxEventEntity
import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity
import com.example.govori.network.GroupSortItem
import com.example.govori.network.GroupSortRequest
import com.example.govori.network.SyncService
import com.example.govori.network.deleteHistoryOnServer
import com.example.govori.sync.StartupSyncPolicy
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * The Room outbox: every local change that could not reach the server at once is stored as an
 * `outbox_events` row ([OutboxType] plus a small JSON payload of local ids) and sent later, in
 * creation order, through [SyncService] by [OutboxFlushEngine] (backoff in [OutboxBackoff]).
 * Rows of a group drain only while that group syncs with the server (signed in, server mode, an
 * active plan, no auth block) and the device is online.
 */
class OutboxDispatcher(
    private val context: Context,
    private val outboxDao: OutboxDao,
    private val cardDao: CardDao,
    private val categoryDao: CategoryDao,
    private val historyDao: CommunicatorHistoryDao,
    private val billingUsageEventDao: BillingUsageEventDao,
    private val setDao: SetDao,
    private val syncService: SyncService,
    private val prefsManager: PrefsManager,
) {
    /**
     * Payloads are encoded and decoded with these settings. Keys a stored payload has but its
     * class lacks are skipped on decoding. Null properties are left out on encoding, and an absent
     * nullable property decodes as null. So a payload such as ActiveSetPayload(null) is written
     * without that key and still reads back.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * Every loop coroutine runs here on the IO dispatcher. With a SupervisorJob, a failed child
     * does not cancel the scope, so start() can launch a new loop later.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The channel is conflated, so trySend never suspends, and any number of signals sent before
     * the loop reads one count as a single wakeup.
     */
    private val wakeups = Channel<Unit>(Channel.CONFLATED)
    /**
     * The mutex makes the background loop and flushNow() take turns. The engine never works on the
     * same due rows from two coroutines at once.
     */
    private val drainLock = Mutex()
    /**
     * Read and written only inside the synchronized start(). It is null until the first call.
     */
    private var loop: Job? = null

    /**
     * The engine gets this dispatcher for its online check and for sending rows. The active group
     * id and canDrainQueue() are passed as lambdas, so each drain reads the current preferences
     * rather than those at construction.
     */
    private val engine = OutboxFlushEngine(
        dao = outboxDao,
        isOnline = OnlineCheck(this),
        dispatch = DispatchReference(this),
        activeGroupId = { prefsManager.activeGroupId },
        canDrainQueue = { canDrainQueue() },
    )

    /** Starts the background loop that drains due rows; a second call does nothing. */
    @Synchronized
    fun start() {
        // A loop that is still active is kept. A loop that has completed or been cancelled is
        // replaced by a new one.
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (isActive) {
                // A failed drain is logged and counts as "nothing due". The loop then waits the
                // idle interval and keeps running instead of ending.
                val next = try {
                    drain()
                } catch (e: Exception) {
                    Log.w(TAG, "Outbox drain failed", e)
                    null
                }
                // The engine's result is treated as the epoch millis of the next due row. The wait
                // is clamped to 1 to 30 seconds. If the next row is due in 5 s, the wait is 5000
                // ms. If it is already past due, the wait is 1000 ms. If it is due in 2 minutes,
                // or nothing is due (null), the wait is 30000 ms.
                val wait = next?.let { (it - System.currentTimeMillis()).coerceIn(MIN_WAIT_MS, IDLE_WAIT_MS) } ?: IDLE_WAIT_MS
                // The wait ends early when an enqueue signals the channel. Reaching the timeout
                // just returns null, and the loop drains again.
                withTimeoutOrNull(wait) { wakeups.receive() }
            }
        }
    }

    /** Sends every due row now, in this coroutine. */
    suspend fun flushNow() {
        // This takes the same lock as the loop, so it waits for a drain that is already running.
        // Unlike the loop, it lets any exception from the drain reach the caller.
        drain()
    }

    private suspend fun drain(): Long? = drainLock.withLock { engine.drainDue() }

    /**
     * Online means the active network has the internet capability. No active network, missing
     * capabilities, or any exception thrown while asking counts as offline.
     */
    fun isOnline(): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = network?.let { cm.getNetworkCapabilities(it) }
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Exception) {
        false
    }

    /**
     * An auth block stops draining before any other check. The rest is decided by
     * StartupSyncPolicy from the login state, the workspace mode, the current and selected
     * workspace ids and the plan's end time.
     */
    private fun canDrainQueue(): Boolean =
        !prefsManager.isServerSyncAuthBlocked() &&
            StartupSyncPolicy.canRunServerWorkspaceSync(
                isLoggedIn = prefsManager.isLoggedIn(),
                workspaceMode = prefsManager.workspaceSyncMode,
                currentUserId = prefsManager.userId,
                currentGroupId = prefsManager.groupId,
                selectedWorkspaceUserId = prefsManager.serverWorkspaceUserId,
                selectedWorkspaceGroupId = prefsManager.serverWorkspaceGroupId,
                planActiveUntilSeconds = prefsManager.getActiveServerWorkspacePlanUntilSeconds(),
            )

    // --- enqueue -----------------------------------------------------------------------------

    /**
     * Stores one row for the active group. Rows that only name a local id are not stored twice:
     * the row is read again when it is sent, so one pending row already carries the change.
     */
    private suspend fun enqueue(type: OutboxType, payload: String, collapse: Boolean = false) {
        // The row belongs to the group that is active when the change is queued, even if the user
        // switches groups before it is sent.
        val groupId = prefsManager.activeGroupId
        // Only rows with the same group, type and exact payload string count. For example, a
        // second enqueueCardUpsert(7) while the first is pending only wakes the loop. Both calls
        // produce the same payload, because the same class encodes the same values with the same
        // settings.
        if (collapse && outboxDao.countPending(groupId, type.name, payload) > 0) {
            wakeups.trySend(Unit)
            return
        }
        // nextAttemptAt is set to the creation time, so the new row is due on the very next drain.
        // attempts starts at 0 for the backoff.
        val now = System.currentTimeMillis()
        outboxDao.insert(
            OutboxEventEntity(
                groupId = groupId,
                type = type.name,
                payload = payload,
                createdAt = now,
                attempts = 0,
                lastError = null,
                nextAttemptAt = now,
            ),
        )
        // The wakeup is sent after the insert, so the loop that wakes finds the row.
        wakeups.trySend(Unit)
    }

    /**
     * Collapsing is safe because dispatch reads the card again when it sends, so one pending row
     * sends the latest state.
     */
    suspend fun enqueueCardUpsert(cardId: Int) =
        enqueue(OutboxType.CARD_UPSERT, json.encodeToString(CardRefPayload(cardId)), collapse = true)

    suspend fun enqueueCardDelete(cardId: Int) =
        enqueue(OutboxType.CARD_DELETE, json.encodeToString(CardRefPayload(cardId)), collapse = true)

    /**
     * The backend id and sync version are stored in the payload, so the row can still be sent once
     * the local card is gone. Rows of this kind are never collapsed.
     */
    suspend fun enqueueCardRestore(cardId: Int, backendId: Int?, syncVersion: Int) =
        enqueue(OutboxType.CARD_RESTORE, json.encodeToString(CardLifecyclePayload(cardId, backendId, syncVersion)))

    suspend fun enqueueCardHardDelete(cardId: Int, backendId: Int?, syncVersion: Int) =
        enqueue(OutboxType.CARD_HARD_DELETE, json.encodeToString(CardLifecyclePayload(cardId, backendId, syncVersion)))

    suspend fun enqueueCardGlobalAvailability(cardId: Int, backendId: Int?, syncVersion: Int, unavailable: Boolean) =
        enqueue(
            OutboxType.CARD_GLOBAL_AVAILABILITY,
            json.encodeToString(CardAvailabilityPayload(cardId, backendId, syncVersion, unavailable)),
        )

    /**
     * Collapses on the card and set pair. A null set id is left out of the payload, so it
     * collapses only with other rows that have no set.
     */
    suspend fun enqueueCardUsage(cardId: Int, setId: Int?) =
        enqueue(OutboxType.CARD_USAGE, json.encodeToString(CardUsagePayload(cardId, setId)), collapse = true)

    suspend fun enqueueCategoryUpsert(categoryId: Int) =
        enqueue(OutboxType.CATEGORY_UPSERT, json.encodeToString(CategoryRefPayload(categoryId)), collapse = true)

    suspend fun enqueueCategoryDelete(categoryId: Int) =
        enqueue(OutboxType.CATEGORY_DELETE, json.encodeToString(CategoryRefPayload(categoryId)), collapse = true)

    suspend fun enqueueCategoryRestore(categoryId: Int, backendId: Int?, syncVersion: Int) =
        enqueue(OutboxType.CATEGORY_RESTORE, json.encodeToString(CategoryLifecyclePayload(categoryId, backendId, syncVersion)))

    suspend fun enqueueCategoryHardDelete(categoryId: Int, backendId: Int?, syncVersion: Int) =
        enqueue(OutboxType.CATEGORY_HARD_DELETE, json.encodeToString(CategoryLifecyclePayload(categoryId, backendId, syncVersion)))

    suspend fun enqueueSetUpsert(setId: Int) =
        enqueue(OutboxType.SET_UPSERT, json.encodeToString(SetRefPayload(setId)), collapse = true)

    suspend fun enqueueSetDelete(setId: Int) =
        enqueue(OutboxType.SET_DELETE, json.encodeToString(SetRefPayload(setId)), collapse = true)

    suspend fun enqueueSetRestore(setId: Int, backendId: Int?, syncVersion: Int) =
        enqueue(OutboxType.SET_RESTORE, json.encodeToString(SetLifecyclePayload(setId, backendId, syncVersion)))

    suspend fun enqueueSetHardDelete(setId: Int, backendId: Int?, syncVersion: Int) =
        enqueue(OutboxType.SET_HARD_DELETE, json.encodeToString(SetLifecyclePayload(setId, backendId, syncVersion)))

    /**
     * Not collapsed: every change of the active set stores its own row, and the rows are sent in
     * creation order.
     */
    suspend fun enqueueActiveSet(setId: Int?) =
        enqueue(OutboxType.CONFIG_ACTIVE_SET, json.encodeToString(ActiveSetPayload(setId)))

    /**
     * Link, unlink and availability rows are never collapsed. A link followed by an unlink of the
     * same pair stays as two rows, sent in that order.
     */
    suspend fun enqueueSetCardLink(setId: Int, cardId: Int, unavailable: Boolean = false) =
        enqueue(OutboxType.SETCARD_LINK, json.encodeToString(SetCardLinkPayload(setId, cardId, unavailable)))

    suspend fun enqueueSetCardUnlink(setId: Int, cardId: Int) =
        enqueue(OutboxType.SETCARD_UNLINK, json.encodeToString(SetCardLinkPayload(setId, cardId)))

    suspend fun enqueueSetCardAvailability(setId: Int, cardId: Int, unavailable: Boolean) =
        enqueue(OutboxType.SETCARD_AVAILABILITY, json.encodeToString(SetCardAvailabilityPayload(setId, cardId, unavailable)))

    suspend fun enqueueSetCategoryLink(setId: Int, categoryId: Int) =
        enqueue(OutboxType.SETCATEGORY_LINK, json.encodeToString(SetCategoryLinkPayload(setId, categoryId)))

    suspend fun enqueueSetCategoryUnlink(setId: Int, categoryId: Int) =
        enqueue(OutboxType.SETCATEGORY_UNLINK, json.encodeToString(SetCategoryLinkPayload(setId, categoryId)))

    suspend fun enqueueConfigPatch(payload: ConfigPatchPayload) =
        enqueue(OutboxType.CONFIG_PATCH, json.encodeToString(payload))

    /**
     * Collapsing is safe because dispatch skips an event whose syncedAt is already set.
     */
    suspend fun enqueueBillingUsageSync(eventId: Long) =
        enqueue(OutboxType.BILLING_USAGE_SYNC, json.encodeToString(BillingUsageRefPayload(eventId)), collapse = true)

    suspend fun enqueueHistorySync(historyId: Int) =
        enqueue(OutboxType.HISTORY_SYNC, json.encodeToString(HistoryRefPayload(historyId)), collapse = true)

    suspend fun enqueueHistoryDelete(historyId: Int, backendId: Int?) =
        enqueue(OutboxType.HISTORY_DELETE, json.encodeToString(HistoryDeletePayload(historyId, backendId)))

    // --- dispatch ----------------------------------------------------------------------------

    /**
     * Sends one row; true when it is done with (sent, or nothing is left to send), false to try
     * again later. A row of an unknown type is dropped.
     */
    suspend fun dispatch(event: OutboxEventEntity): Boolean {
        // A type name this build does not know returns true. The row counts as done and is not
        // retried.
        val type = runCatching { OutboxType.valueOf(event.type) }.getOrNull() ?: return true
        val p = event.payload
        val result: Result<Any> = when (type) {
            OutboxType.CARD_UPSERT -> {
                // If the local card has been removed, there is nothing to upsert, so the row
                // counts as done. The delete, category and set branches below behave the same way.
                val card = cardDao.getCardById(json.decodeFromString<CardRefPayload>(p).localCardId) ?: return true
                syncService.upsertCard(card)
            }
            OutboxType.CARD_DELETE -> {
                val card = cardDao.getCardById(json.decodeFromString<CardRefPayload>(p).localCardId) ?: return true
                syncService.deleteCardOnServer(card)
            }
            OutboxType.CARD_RESTORE -> {
                val ref = json.decodeFromString<CardLifecyclePayload>(p)
                // Uses card(), so a restore can still be sent after the local row is gone, using
                // the ids stored in the payload.
                syncService.restoreCardOnServer(card(ref.localCardId, ref.backendId, ref.syncVersion))
            }
            OutboxType.CARD_HARD_DELETE -> {
                val ref = json.decodeFromString<CardLifecyclePayload>(p)
                syncService.hardDeleteCardOnServer(card(ref.localCardId, ref.backendId, ref.syncVersion))
            }
            OutboxType.CARD_GLOBAL_AVAILABILITY -> {
                val ref = json.decodeFromString<CardAvailabilityPayload>(p)
                syncService.pushCardGlobalAvailability(card(ref.localCardId, ref.backendId, ref.syncVersion), ref.unavailable)
            }
            OutboxType.CARD_USAGE -> {
                val ref = json.decodeFromString<CardUsagePayload>(p)
                // Only the local ids are passed on. How SyncService resolves them is up to
                // SyncService.
                syncService.pushCardUsage(ref.localCardId, ref.localSetId)
            }
            OutboxType.CATEGORY_UPSERT -> {
                val category = categoryDao.getById(json.decodeFromString<CategoryRefPayload>(p).localCategoryId) ?: return true
                syncService.upsertCategory(category)
            }
            OutboxType.CATEGORY_DELETE -> {
                val category = categoryDao.getById(json.decodeFromString<CategoryRefPayload>(p).localCategoryId) ?: return true
                syncService.deleteCategoryOnServer(category)
            }
            OutboxType.CATEGORY_RESTORE -> {
                val ref = json.decodeFromString<CategoryLifecyclePayload>(p)
                syncService.restoreCategoryOnServer(category(ref.localCategoryId, ref.backendId, ref.syncVersion))
            }
            OutboxType.CATEGORY_HARD_DELETE -> {
                val ref = json.decodeFromString<CategoryLifecyclePayload>(p)
                syncService.hardDeleteCategoryOnServer(category(ref.localCategoryId, ref.backendId, ref.syncVersion))
            }
            OutboxType.SET_UPSERT -> {
                val set = setDao.getById(json.decodeFromString<SetRefPayload>(p).localSetId) ?: return true
                syncService.upsertSet(set)
            }
            OutboxType.SET_DELETE -> {
                val set = setDao.getById(json.decodeFromString<SetRefPayload>(p).localSetId) ?: return true
                syncService.deleteSetOnServer(set)
            }
            OutboxType.SET_RESTORE -> {
                val ref = json.decodeFromString<SetLifecyclePayload>(p)
                syncService.restoreSetOnServer(set(ref.localSetId, ref.backendId, ref.syncVersion))
            }
            OutboxType.SET_HARD_DELETE -> {
                val ref = json.decodeFromString<SetLifecyclePayload>(p)
                syncService.hardDeleteSetOnServer(set(ref.localSetId, ref.backendId, ref.syncVersion))
            }
            OutboxType.SETCARD_LINK -> {
                val ref = json.decodeFromString<SetCardLinkPayload>(p)
                syncService.pushSetCardCreate(ref.localSetId, ref.localCardId, ref.unavailable)
            }
            OutboxType.SETCARD_UNLINK -> {
                val ref = json.decodeFromString<SetCardLinkPayload>(p)
                syncService.pushSetCardDelete(ref.localSetId, ref.localCardId)
            }
            OutboxType.SETCARD_AVAILABILITY -> {
                val ref = json.decodeFromString<SetCardAvailabilityPayload>(p)
                syncService.pushSetCardAvailability(ref.localSetId, ref.localCardId, ref.unavailable)
            }
            OutboxType.SETCATEGORY_LINK -> {
                val ref = json.decodeFromString<SetCategoryLinkPayload>(p)
                syncService.pushSetCategoryCreate(ref.localSetId, ref.localCategoryId)
            }
            OutboxType.SETCATEGORY_UNLINK -> {
                val ref = json.decodeFromString<SetCategoryLinkPayload>(p)
                syncService.pushSetCategoryDelete(ref.localSetId, ref.localCategoryId)
            }
            OutboxType.SETCATEGORY_UPDATE -> {
                val ref = json.decodeFromString<SetCategoryLinkPayload>(p)
                syncService.pushSetCategoryUpdate(ref.localSetId, ref.localCategoryId)
            }
            OutboxType.GROUP_SORT -> {
                val ref = json.decodeFromString<GroupSortPayload>(p)
                // A false return keeps the row for a later try. That happens when the item, or the
                // set or category it is sorted within, has no backend id yet. Nothing is sent
                // until every id resolves.
                val item = sortItem(ref.itemType, ref.localItemId, ref.order, ref.boost) ?: return false
                syncService.pushGroupSort(
                    GroupSortRequest(listOf(item), ref.localSetId?.let { setBackendId(it) ?: return false }, ref.localCategoryId?.let { categoryBackendId(it) ?: return false }),
                )
            }
            OutboxType.GROUP_SORT_BATCH -> {
                val ref = json.decodeFromString<GroupSortBatchPayload>(p)
                // The return inside map exits dispatch, so one unresolved item makes the whole
                // batch return false with nothing sent.
                val items = ref.items.map { sortItem(it.itemType, it.localItemId, it.order, it.boost) ?: return false }
                syncService.pushGroupSort(
                    GroupSortRequest(items, ref.localSetId?.let { setBackendId(it) ?: return false }, ref.localCategoryId?.let { categoryBackendId(it) ?: return false }),
                )
            }
            // The payload class converts itself to the change that SyncService sends.
            OutboxType.CONFIG_PATCH -> syncService.pushConfigPatch(json.decodeFromString<ConfigPatchPayload>(p).toConfigPushChange())
            OutboxType.CONFIG_ACTIVE_SET -> syncService.pushActiveSet(json.decodeFromString<ActiveSetPayload>(p).localSetId)
            OutboxType.BILLING_USAGE_SYNC -> {
                // A removed usage event, or one that already has syncedAt, counts as done.
                // Repeated rows for one event therefore cost nothing once it is synced.
                val usage = billingUsageEventDao.getById(json.decodeFromString<BillingUsageRefPayload>(p).localEventId) ?: return true
                if (usage.syncedAt != null) return true
                syncService.pushBillingUsageEvent(usage)
            }
            OutboxType.HISTORY_SYNC -> {
                val entry = historyDao.getHistoryById(json.decodeFromString<HistoryRefPayload>(p).localHistoryId) ?: return true
                syncService.pushHistory(entry)
            }
            OutboxType.HISTORY_DELETE -> {
                val ref = json.decodeFromString<HistoryDeletePayload>(p)
                // A row that never reached the server has nothing to delete there.
                val backendId = ref.backendId ?: historyDao.getHistoryById(ref.localHistoryId)?.backendId ?: return true
                // The backend id stored when the row was queued is used first. Only when that is
                // null is the stored history row consulted.
                syncService.deleteHistoryOnServer(backendId)
            }
        }
        // Only the failure message is logged. The caller gets false and decides when to retry.
        result.exceptionOrNull()?.let { Log.w(TAG, "Outbox ${event.type} not sent: ${it.message}") }
        return result.isSuccess
    }

    /** The stored row, or (once it is gone) a stand-in carrying the ids the row was queued with. */
    private suspend fun card(localId: Int, backendId: Int?, syncVersion: Int): CardEntity {
        // The stored row keeps all its fields, including its own sync version. The queued backend
        // id only fills a null one: stored null plus queued 42 gives 42, while stored 17 plus
        // queued 42 stays 17. With no stored row, a new entity is built from the queued local id,
        // backend id and sync version.
        val stored = cardDao.getCardById(localId)
        return stored?.copy(backendId = stored.backendId ?: backendId)
            ?: CardEntity(id = localId, name = "", backendId = backendId, syncVersion = syncVersion)
    }

    private suspend fun category(localId: Int, backendId: Int?, syncVersion: Int): CategoryEntity {
        val stored = categoryDao.getById(localId)
        return stored?.copy(backendId = stored.backendId ?: backendId)
            ?: CategoryEntity(id = localId, name = "", sortOrder = 0, backendId = backendId, syncVersion = syncVersion)
    }

    private suspend fun set(localId: Int, backendId: Int?, syncVersion: Int): SetEntity {
        val stored = setDao.getById(localId)
        return stored?.copy(backendId = stored.backendId ?: backendId)
            ?: SetEntity(id = localId, name = "", backendId = backendId, syncVersion = syncVersion)
    }

    /**
     * Null both when the row does not exist and when it has not reached the server yet. Callers
     * treat both as "retry later".
     */
    private suspend fun setBackendId(localId: Int): Int? = setDao.getById(localId)?.backendId
    private suspend fun categoryBackendId(localId: Int): Int? = categoryDao.getById(localId)?.backendId

    /**
     * Maps a local item to its backend id by type name. An unknown type, a missing row or a null
     * backend id all give null, and dispatch then keeps the row.
     */
    private suspend fun sortItem(itemType: String, localItemId: Int, order: Int?, boost: Int?): GroupSortItem? {
        val backendId = when (itemType) {
            "card" -> cardDao.getCardById(localItemId)?.backendId
            "category" -> categoryBackendId(localItemId)
            "set" -> setBackendId(localItemId)
            else -> null
        } ?: return null
        return GroupSortItem(itemType, backendId, order, boost)
    }

    private companion object {
        const val TAG = "OutboxDispatcher"
        /**
         * The loop always waits at least this long between drains, even when rows are already due.
         */
        const val MIN_WAIT_MS = 1_000L
        /**
         * The longest wait between drains. It applies when nothing is due or the drain failed.
         */
        const val IDLE_WAIT_MS = 30_000L
    }
}
