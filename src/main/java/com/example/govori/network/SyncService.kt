/*
 * Talks to the app's server through one OkHttp client whose cookie jar carries the session and
 * whose interceptor adds the CSRF header, with a lazily built Retrofit API on top. Most methods
 * run on Dispatchers.IO and return Result, turning non-2xx answers into failures with the server's
 * error text. Pulling runs syncDataFromServer or syncIncrementalFromServer into applyRemote, which
 * writes categories, sets, cards, links, history, messenger rows and config into Room and prefs
 * through SyncConflictResolver. Pushing builds change DTOs with server ids and sends them through
 * pushChanges, which rebases stale versions once. Billing caches live in prefsManager and Room,
 * and synthesized speech is kept in a size- and age-limited file cache.
 */
package com.example.govori.network

import android.content.Context
import android.os.Build
import android.util.Log
import android.util.Base64
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryEntity
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.SetCardCrossRef
import com.example.govori.data.SetCategoryCrossRef
import com.example.govori.data.SetEntity
import com.example.govori.data.toEntity
import com.example.govori.data.toHistoryEntity
import com.example.govori.outbox.OutboxType
import com.example.govori.utils.HistoryComboCard
import com.example.govori.utils.buildHistoryComboKey
import com.google.gson.reflect.TypeToken
import com.example.govori.BuildConfig
import com.example.govori.data.BillingUsageEventDao
import com.example.govori.data.BillingUsageEventEntity
import com.example.govori.data.CardDao
import com.example.govori.data.CategoryDao
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.GroupDao
import com.example.govori.data.GroupIds
import com.example.govori.data.MessengerDao
import com.example.govori.data.OutboxDao
import com.example.govori.data.SetDao
import com.example.govori.sync.CachedServerWorkspace
import com.example.govori.sync.DeviceRoster
import com.example.govori.sync.WorkspaceSyncMode
import com.example.govori.utils.PrefsManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client of the app's own server: the cookie session, auth, billing, media, messenger calls and
 * the sync of the local Room copy (see the SyncService*.kt extension files for the rest).
 */
class SyncService(
    internal val context: Context,
    internal val cardDao: CardDao,
    internal val categoryDao: CategoryDao,
    internal val setDao: SetDao,
    internal val historyDao: CommunicatorHistoryDao,
    internal val prefsManager: PrefsManager,
    internal val groupDao: GroupDao,
    internal val billingUsageEventDao: BillingUsageEventDao,
    internal val outboxDao: OutboxDao,
    internal val messengerDao: MessengerDao,
) {
    /**
     * Holds the session cookies. The client, sessionCookieHeader and hasBackendBillingSession all
     * read it, and logout clears it.
     */
    internal val cookieJar = SessionCookieJar(context)
    /**
     * Serves as the Retrofit converter and also writes the JSON caches kept in prefs, Room and the
     * audio metadata file. Cached text is therefore read back with the same Gson settings it was
     * written with.
     */
    internal val cacheGson: Gson = createSyncGson()

    /** Sends the session cookies, and the CSRF token on every request that changes state. */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor { chain ->
            val request = chain.request()
            // The CSRF token is looked up for this request's own URL, so a token stored for
            // another host is not sent.
            val csrf = cookieJar.csrfToken(request.url)
            // Only requests that can change state get the header. For example, a POST with a CSRF
            // cookie present gets X-CSRFToken, while a GET, or any request when no token is
            // stored, goes out unchanged.
            val sent = if (csrf != null && request.method !in SAFE_METHODS) {
                request.newBuilder().header(CSRF_HEADER, csrf).build()
            } else {
                request
            }
            // Cookies are added by the cookie jar, not here.
            chain.proceed(sent)
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Built on first use and then reused by every call, so the base URL is read from prefsManager
     * only at that moment. In contrast, baseHttpUrl and resolveMediaUrl read the preference on
     * every call.
     */
    private val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(prefsManager.syncServerBaseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(cacheGson))
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Current sync state. applyRemote and the full download replace it through
     * publishSyncProgress, while publishDownloadProgress changes only its byte counts.
     */
    private val _syncProgress = MutableStateFlow(SyncProgress())
    val syncProgress: StateFlow<SyncProgress> = _syncProgress.asStateFlow()
    internal val _migrationProgress = MutableStateFlow(MigrationProgress())
    val migrationProgress: StateFlow<MigrationProgress> = _migrationProgress.asStateFlow()

    /**
     * Returns the same lazily built instance on every call.
     */
    fun createApiService(): ApiService = api

    /**
     * Re-parsed from the preference on every access; toHttpUrl throws if the stored URL is
     * malformed.
     */
    private val baseHttpUrl: HttpUrl get() = prefsManager.syncServerBaseUrl.toHttpUrl()

    // --- session ---------------------------------------------------------------------------

    /** The Cookie header value for the server, or null while there is no session cookie. */
    fun sessionCookieHeader(): String? {
        // Every cookie the jar holds for the server URL is joined, so cookies a and b give "a=1;
        // b=2".
        val url = baseHttpUrl
        // Without the session cookie the other cookies are not worth sending, so null is returned.
        if (!cookieJar.hasSessionCookie(url)) return null
        return cookieJar.loadForRequest(url).joinToString("; ") { "${it.name}=${it.value}" }
    }

    /** A signed-in user or a guest session, with its session cookie still held. */
    fun hasBackendBillingSession(): Boolean =
        (prefsManager.isLoggedIn() || prefsManager.guestUserId != null) &&
            cookieJar.hasSessionCookie(baseHttpUrl)

    /**
     * Fails without touching the network. Callers use it when hasBackendBillingSession is false.
     */
    internal fun <T> anonymousBackendBillingFailure(feature: String): Result<T> =
        Result.failure(Exception("$feature: войдите в аккаунт или дождитесь гостевого сеанса"))

    /** The group whose wallet pays: the active group when it lives on the server, else none. */
    internal fun activeBillingGroupId(): Int? =
        prefsManager.activeGroupId.takeIf { GroupIds.isServerBacked(it) }

    /**
     * The same wallet scope as billing: a server-backed active group, otherwise null.
     */
    internal fun phraseGenerationGroupId(): Int? = activeBillingGroupId()

    /** The server group that sync talks to, or a failure when server sync is not running. */
    internal fun serverSyncGroupId(): Result<Int> {
        // Read once, so every check and the returned value see the same id.
        val groupId = prefsManager.groupId
        // The checks run in order and the first that fails is reported. For example, a signed-out
        // user gets "Sign in required" even while sync is auth-blocked.
        return when {
            !prefsManager.isLoggedIn() -> Result.failure(Exception("Sign in required"))
            prefsManager.workspaceSyncMode != WorkspaceSyncMode.SERVER ->
                Result.failure(Exception("Workspace is not synced with the server"))
            // A local-only group id counts the same as having no group.
            groupId == null || !GroupIds.isServerBacked(groupId) -> Result.failure(Exception("No server group"))
            // When the stored block has no code, 401 is reported.
            prefsManager.isServerSyncAuthBlocked() ->
                Result.failure(ServerSyncAuthBlockedException(prefsManager.getServerSyncAuthBlockedCode() ?: 401))
            else -> Result.success(groupId)
        }
    }

    /**
     * A 401, or a 403 on a session path, marks sync as auth-blocked and throws
     * [ServerSyncAuthBlockedException]; any other response is returned.
     */
    internal fun <T> checkSession(response: Response<T>): Response<T> {
        // The path comes from the request actually sent, so ServerSessionVerdict can treat a 403
        // differently depending on the endpoint.
        val code = response.code()
        if (ServerSessionVerdict.isSessionRejected(code, response.raw().request.url.encodedPath)) {
            // Stored in prefs, so later calls that check isServerSyncAuthBlocked fail before they
            // reach the server.
            prefsManager.markServerSyncAuthBlocked(code)
            // Thrown rather than returned. Every caller here wraps the call in try/catch or
            // call(), which turns it into Result.failure.
            throw ServerSyncAuthBlockedException(code)
        }
        return response
    }

    /** Makes a server path such as "uploads/a.png" or "/media/x.mp3" absolute against the server. */
    internal fun resolveMediaUrl(path: String): String {
        // Whitespace around the path is dropped before the prefix checks run.
        val trimmed = path.trim()
        // Full URLs, file: URIs and absolute device paths under /data/ are already usable and are
        // returned unchanged, as is an empty string.
        if (trimmed.isEmpty() || trimmed.startsWith("http://") || trimmed.startsWith("https://") ||
            trimmed.startsWith("file:") || trimmed.startsWith("/data/")
        ) {
            return trimmed
        }
        return prefsManager.syncServerBaseUrl.trimEnd('/') + "/" + trimmed.trimStart('/')
    }

    /** The server's error text ("error", "message" or "detail" of a JSON body), else [fallback]. */
    internal fun serverMessage(response: Response<*>, fallback: String): String {
        // Retrofit gives an error body only for non-2xx responses, so a successful response always
        // yields the fallback. The body is read once and any read error counts as empty.
        val raw = runCatching { response.errorBody()?.string() }.getOrNull()?.trim().orEmpty()
        if (raw.isNotEmpty()) {
            // A body that is not a JSON object, such as plain text or HTML, fails to parse and
            // falls through to the fallback.
            val fromJson = runCatching {
                val obj = JsonParser.parseString(raw).asJsonObject
                // The keys are tried in this order, and the first non-blank string wins. So
                // {"error":"","message":"x"} gives "x".
                listOf("error", "message", "detail").firstNotNullOfOrNull { key ->
                    obj.stringOrNull(key)?.takeIf { it.isNotBlank() }
                }
            }.getOrNull()
            // An empty or unparseable body, or an object without any of the three keys, falls
            // through.
            if (fromJson != null) return fromJson
        }
        return fallback
    }

    /**
     * The extension is matched without regard to case, so "A.PNG" gives image/png. Names with any
     * other extension, or none, are sent as image/jpeg.
     */
    internal fun guessImageMediaType(fileName: String): MediaType {
        val lower = fileName.lowercase(Locale.ROOT)
        return when {
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".gif") -> "image/gif"
            else -> "image/jpeg"
        }.toMediaType()
    }

    internal fun publishDownloadProgress(downloaded: Long, total: Long) {
        // Only the byte counts change; the stage, group and applied counts of the current progress
        // are kept.
        _syncProgress.value = _syncProgress.value.copy(bytesRead = downloaded, bytesTotal = total)
    }

    internal fun publishSyncProgress(progress: SyncProgress) {
        _syncProgress.value = progress
    }

    /**
     * Success needs both a 2xx status and a non-null body. A 2xx with an empty body is reported as
     * a failure carrying the fallback text.
     */
    private fun <T> bodyOrFailure(response: Response<T>, fallback: String): Result<T> {
        val body = response.body()
        return if (response.isSuccessful && body != null) {
            Result.success(body)
        } else {
            Result.failure(Exception(serverMessage(response, fallback)))
        }
    }

    /**
     * Shared wrapper for simple calls. The block gets the lazily built api, and thrown exceptions,
     * network ones included, become failures. It does not run checkSession itself.
     */
    private suspend fun <T> call(fallback: String, block: suspend (ApiService) -> Response<T>): Result<T> =
        withContext(Dispatchers.IO) {
            try {
                bodyOrFailure(block(api), fallback)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Sent with guest-session creation and with the device roster. Build.VERSION.RELEASE falls
     * back to the SDK number, and the installation id comes from prefs.
     */
    private fun deviceMetadata(): GuestDeviceMetadata {
        val metrics = context.resources.displayMetrics
        return GuestDeviceMetadata(
            app_version = BuildConfig.VERSION_NAME,
            android_version = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            screen_width_px = metrics.widthPixels,
            screen_height_px = metrics.heightPixels,
            screen_density = metrics.density,
            locale = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id,
            installation_id = prefsManager.guestInstallationId,
        )
    }

    // --- auth ------------------------------------------------------------------------------

    private fun acceptAuth(response: Response<AuthResponse>, fallback: String): Result<UserData> {
        // Success needs a 2xx status, body.success exactly true and a user object. The error text
        // prefers the body's own error field over the raw error body.
        val body = response.body()
        val user = body?.user
        if (!response.isSuccessful || body?.success != true || user == null) {
            return Result.failure(Exception(body?.error ?: serverMessage(response, fallback)))
        }
        // Credentials are saved only on success, so a failed attempt leaves the previous sign-in
        // state in prefs.
        prefsManager.saveUserCredentials(user.username, user.id, user.group_id)
        return Result.success(user)
    }

    /**
     * Only the email is trimmed; the password and its confirmation are sent as typed.
     */
    suspend fun register(
        email: String,
        password: String,
        confirmPassword: String,
        marketingOptIn: Boolean,
    ): Result<UserData> = withContext(Dispatchers.IO) {
        // After a successful sign-up, the workspace list and device roster are refreshed. Their
        // results are ignored, and an exception from the first skips the second without changing
        // this result.
        try {
            acceptAuth(
                api.register(RegisterRequest(email.trim(), password, confirmPassword, marketingOptIn)),
                "Ошибка регистрации",
            ).onSuccess { runCatching { refreshServerWorkspaces(); reportDeviceRoster() } }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The username is trimmed and the password is not. After success, the same best-effort refresh
     * as register runs.
     */
    suspend fun login(username: String, password: String): Result<UserData> = withContext(Dispatchers.IO) {
        try {
            acceptAuth(api.login(LoginRequest(username.trim(), password)), "Неверный логин или пароль")
                .onSuccess { runCatching { refreshServerWorkspaces(); reportDeviceRoster() } }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Opens a server session without an account, so billing works for anonymous users. */
    suspend fun ensureGuestSession(): Result<Int> = withContext(Dispatchers.IO) {
        // A signed-in account already has a session, so no guest session is made for it.
        if (prefsManager.isLoggedIn()) return@withContext Result.failure(Exception("Already signed in"))
        val known = prefsManager.guestUserId
        // A known guest id is reused, with no network call, only while its session cookie is still
        // in the jar.
        if (known != null && cookieJar.hasSessionCookie(baseHttpUrl)) return@withContext Result.success(known)
        try {
            val response = api.createGuestSession(GuestSessionRequest(deviceMetadata()))
            val body = response.body()
            val user = body?.user
            if (!response.isSuccessful || body?.success != true || user == null) {
                return@withContext Result.failure(Exception(body?.error ?: serverMessage(response, "Guest session failed")))
            }
            // The guest ids are stored only after the server confirms. hasBackendBillingSession
            // then becomes true, because the session cookie came with this response.
            prefsManager.guestUserId = user.id
            prefsManager.guestGroupId = user.group_id
            Result.success(user.id)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Ends the server session; local credentials and cookies are cleared whatever the answer. */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        // The server's answer is captured before local state is cleared, so a network failure
        // still signs the device out locally. The returned result reflects only the server call.
        val result = try {
            val response = api.logout()
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(Exception(serverMessage(response, "Logout failed")))
        } catch (e: Exception) {
            Result.failure(e)
        }
        // Cookies go first, so later requests cannot carry the old session.
        cookieJar.clearCookies()
        prefsManager.clearUserCredentials()
        prefsManager.clearGuestSession()
        result
    }

    /** Reports the device's local groups; the server answers which server group each maps to. */
    suspend fun reportDeviceRoster(): Result<List<DeviceRosterMapping>> = withContext(Dispatchers.IO) {
        // Needs a signed-in or guest session with its cookie; otherwise it fails without any
        // network call.
        if (!hasBackendBillingSession()) return@withContext anonymousBackendBillingFailure("Device roster")
        try {
            // Gives a map from local group id to its history event count, passed to
            // DeviceRoster.build with the group list.
            val historyCounts = historyDao.countHistoryByGroup().associate { it.groupId to it.eventsCount }
            val localGroups = groupDao.getGroupsWithCounts()
            // The lambda maps a local group id to the server group id already stored on that local
            // group, or null.
            val groups = DeviceRoster.build(localGroups, historyCounts) { localId ->
                localGroups.firstOrNull { it.id == localId }?.serverGroupId
            }
            val response = checkSession(
                api.reportDeviceRoster(DeviceRosterRequest(prefsManager.guestInstallationId, deviceMetadata(), groups)),
            )
            val body = response.body()
            // Any answer other than success=true is a failure, and no mapping is stored.
            if (!response.isSuccessful || body?.success != true) {
                return@withContext Result.failure(Exception(body?.error ?: serverMessage(response, "Device roster failed")))
            }
            body.groups.forEach { mapping ->
                if (mapping.group_id > 0 && GroupIds.isLocal(mapping.local_id)) {
                    groupDao.setServerGroupId(mapping.local_id, mapping.group_id)
                }
            }
            // The full list is returned, including mappings that were not stored.
            Result.success(body.groups)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- server groups ---------------------------------------------------------------------

    /** Reloads the account's server groups into the workspace cache. */
    suspend fun refreshServerWorkspaces(): Result<List<CachedServerWorkspace>> = withContext(Dispatchers.IO) {
        // Checked before the try block, so a signed-out user gets a failure with no request made.
        val userId = prefsManager.userId ?: return@withContext Result.failure(Exception("Sign in required"))
        try {
            val response = api.getServerGroups(userId)
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.success) {
                // Error text is taken, in order, from the body's error, then its message, then the
                // raw error body.
                return@withContext Result.failure(Exception(body?.error ?: body?.message ?: serverMessage(response, "Failed to load groups")))
            }
            val host = prefsManager.syncServerHost
            val workspaces = body.groups.mapNotNull { dto ->
                val groupId = dto.id ?: dto.group_id ?: return@mapNotNull null
                CachedServerWorkspace(
                    userId = userId,
                    groupId = groupId,
                    host = dto.host ?: host,
                    displayName = dto.display_name ?: dto.name,
                    role = dto.role,
                    ownership = dto.ownership,
                    lastOpenedAt = dto.last_opened_at ?: dto.last_opened,
                    subscribeUntil = dto.subscribe_until,
                    isDeviceMirror = dto.device_mirror ?: false,
                )
            }
            // Replaces the cached list for this user and host, so groups the server no longer
            // returns disappear.
            prefsManager.replaceCachedServerWorkspacesForCurrentUserHost(workspaces)
            // The list is read back from prefs, not taken from the mapped DTOs.
            Result.success(prefsManager.getCachedServerWorkspacesForCurrentUser())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun createServerWorkspace(name: String): Result<CachedServerWorkspace> =
        withContext(Dispatchers.IO) { createServerWorkspaceBody(name, java.util.UUID.randomUUID().toString()) }

    /** The server group that pays for [groupId]: itself when on the server, else its linked group. */
    suspend fun serverGroupForBilling(groupId: Int): Result<Int> = withContext(Dispatchers.IO) {
        // Tried in order: a server-backed id stands for itself; next comes the server id already
        // linked to the local group; last, a fresh roster report asks the server.
        if (GroupIds.isServerBacked(groupId)) return@withContext Result.success(groupId)
        // A DAO error here is treated as no link.
        val linked = runCatching { groupDao.getServerGroupId(groupId) }.getOrNull()
        if (linked != null && GroupIds.isServerBacked(linked)) return@withContext Result.success(linked)
        // reportDeviceRoster has already stored any mapping it got, so the next call for this
        // group stops at the linked-id step.
        reportDeviceRoster().fold(
            onSuccess = { mappings ->
                mappings.firstOrNull { it.local_id == groupId && it.group_id > 0 }?.let { Result.success(it.group_id) }
                    ?: Result.failure(Exception("группа не найдена на сервере"))
            },
            onFailure = { Result.failure(it) },
        )
    }

    suspend fun getUserStats(): Result<StatsData> = withContext(Dispatchers.IO) {
        try {
            // A local-only group id is replaced by null, so the server is asked without a group.
            val response = api.getUserStats(prefsManager.groupId?.takeIf { GroupIds.isServerBacked(it) })
            val stats = response.body()?.stats
            // Success needs a 2xx status, success=true and a stats object. The body's error text
            // wins over the raw error body.
            if (response.isSuccessful && response.body()?.success == true && stats != null) Result.success(stats)
            else Result.failure(Exception(response.body()?.error ?: serverMessage(response, "Failed to load stats")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- billing ---------------------------------------------------------------------------

    suspend fun getBillingConfig(): Result<BillingConfigResponse> =
        call("Failed to load billing config") { it.getBillingConfig() }
            .onSuccess { prefsManager.billingConfigCacheJson = cacheGson.toJson(it) }

    /**
     * Works offline. A missing or unparseable cache gives a default BillingConfigResponse instead
     * of null.
     */
    fun getCachedBillingConfig(): BillingConfigResponse =
        prefsManager.billingConfigCacheJson
            ?.let { runCatching { cacheGson.fromJson(it, BillingConfigResponse::class.java) }.getOrNull() }
            ?: BillingConfigResponse()

    /** The cached wallet of the active scope: the active server group's, else the user's. */
    fun getCachedActiveBillingStatus(): UserBillingStatusResponse? {
        val groupId = activeBillingGroupId()
        // The group cache is used only when it was stored for this exact group. For example, if
        // the active group is 7 and the cache holds group 5, the user wallet JSON is read instead.
        val json = if (groupId != null && prefsManager.groupBillingStatusCacheGroupId == groupId) {
            prefsManager.groupBillingStatusCacheJson
        } else {
            prefsManager.userBillingStatusCacheJson
        }
        // Null when nothing is cached or the JSON does not parse.
        return json?.let { runCatching { cacheGson.fromJson(it, UserBillingStatusResponse::class.java) }.getOrNull() }
    }

    /** Asks the server for the wallet of the active scope and caches it. */
    suspend fun getFreshActiveBillingStatus(): Result<UserBillingStatusResponse> = withContext(Dispatchers.IO) {
        // Without a session, nothing is fetched and the cache is left untouched.
        if (!hasBackendBillingSession()) return@withContext anonymousBackendBillingFailure("Billing")
        val groupId = activeBillingGroupId()
        // A server-backed active group is answered from the group wallet; the user wallet is
        // fetched only when there is none.
        if (groupId != null) return@withContext requestFreshGroupBillingStatus(groupId)
        call("Failed to load billing status") { it.getUserBillingStatus() }.onSuccess { status ->
            prefsManager.userBillingStatusCacheJson = cacheGson.toJson(status)
            // Ledger rows that came with the status are copied into Room too.
            cacheBillingUsageEvents(status.events)
        }
    }

    /**
     * Stores the group id together with the JSON, which is the pairing
     * getCachedActiveBillingStatus checks before using the group cache.
     */
    internal suspend fun requestFreshGroupBillingStatus(groupId: Int): Result<UserBillingStatusResponse> =
        call("Failed to get group billing status") { it.getGroupBillingStatus(groupId) }.onSuccess { status ->
            prefsManager.groupBillingStatusCacheGroupId = groupId
            prefsManager.groupBillingStatusCacheJson = cacheGson.toJson(status)
            cacheBillingUsageEvents(status.events)
        }

    /**
     * At most limit rows, 50 by default, are asked for. The raw list is cached in prefs and also
     * merged into Room.
     */
    suspend fun getUserBillingEvents(limit: Int = 50): Result<UserBillingEventsResponse> =
        call("Failed to load billing events") { it.getUserBillingEvents(limit) }.onSuccess { response ->
            prefsManager.userBillingEventsCacheJson = cacheGson.toJson(response.events)
            cacheBillingUsageEvents(response.events)
        }

    /** Refreshes the server ledger after a spend on the server. */
    internal suspend fun refreshBillingUsageLedger() {
        // The result is ignored. A failed refresh leaves the caches as they were and does not fail
        // the spend it follows.
        getFreshActiveBillingStatus()
    }

    /** Stores server ledger rows in Room (the ledger screen reads Room), once per server id. */
    internal suspend fun cacheBillingUsageEvents(events: List<BillingUsageEventDto>) {
        // Duplicates are detected only against the backendEventIds of the newest
        // KNOWN_EVENTS_WINDOW (500) rows in Room. The first value of the DAO flow is taken as a
        // one-off snapshot.
        val known = billingUsageEventDao.getRecent(KNOWN_EVENTS_WINDOW).first().mapNotNull { it.backendEventId }.toSet()
        // Events without a server id are skipped, because they could never be matched again.
        val fresh = events.filter { it.id != null && it.id !in known }.map { dto ->
            BillingUsageEventEntity(
                backendEventId = dto.id,
                walletScope = dto.wallet_scope ?: "user",
                featureKey = dto.feature_key ?: "",
                featureTitle = dto.feature_title,
                amount = dto.amount,
                tokensUsed = dto.tokens_used,
                tokenBalanceAfter = dto.token_balance_after,
                source = dto.source ?: "server",
                groupTitle = dto.group,
                detailJson = cacheGson.toJson(dto.detail),
                createdAt = parseSyncTimestampMillis(dto.created_at) ?: System.currentTimeMillis(),
                syncedAt = System.currentTimeMillis(),
            )
        }
        // Nothing is written when every event is already known.
        if (fresh.isNotEmpty()) billingUsageEventDao.insertAll(fresh)
    }

    /**
     * Live list that the ledger screen can collect; it changes as the cache and local spends
     * insert rows.
     */
    fun observeBillingUsageEvents(): Flow<List<BillingUsageEventEntity>> = billingUsageEventDao.getRecent()

    /** The device's own wallet: what is left of the trial tokens the billing config names. */
    fun getLocalBillingTokenBalance(): Int =
        prefsManager.localBillingTokenBalance ?: getCachedBillingConfig().token_wallet.trial_tokens

    /**
     * Spends the feature's token cost from the local wallet and records a usage event; fails,
     * spending nothing, when the balance is below the cost.
     */
    suspend fun spendLocalBillingTokens(
        reason: String,
        payload: Map<String, Any?> = emptyMap(),
    ): Result<LocalBillingSpendResult> = withContext(Dispatchers.IO) {
        // Each feature is looked up by the reason key. A feature with no configured limit costs 1
        // token.
        val limit = getCachedBillingConfig().usage_limits[reason]
        val cost = limit?.token_cost ?: 1
        val before = getLocalBillingTokenBalance()
        // With balance 2 and cost 3 this fails, and neither the balance nor the ledger changes.
        if (before < cost) {
            return@withContext Result.failure(Exception("Недостаточно токенов: нужно $cost, осталось $before"))
        }
        // With balance 10 and cost 3, the new balance is 7, and the event records tokensUsed 3 and
        // tokenBalanceAfter 7.
        val after = before - cost
        // The balance is written before the event is inserted. If the insert throws, the tokens
        // are already spent.
        prefsManager.localBillingTokenBalance = after
        val eventId = billingUsageEventDao.insert(
            BillingUsageEventEntity(
                walletScope = "local",
                featureKey = reason,
                featureTitle = limit?.title,
                amount = 1,
                tokensUsed = cost,
                tokenBalanceAfter = after,
                source = "local",
                detailJson = cacheGson.toJson(payload),
            ),
        )
        // The Room row id of the new event is returned with the numbers.
        Result.success(LocalBillingSpendResult(reason, cost, before, after, eventId))
    }

    // --- media and AI ----------------------------------------------------------------------

    fun isYandexSpeechEnabled(): Boolean = prefsManager.cardsVoiceProvider == "yandex"

    suspend fun searchUnsplashPhotos(query: String, page: Int = 1): Result<com.example.govori.api.dto.UnsplashResponse> {
        // Searching is billed on the server, so it needs a session and sends the paying group.
        if (!hasBackendBillingSession()) return anonymousBackendBillingFailure("Image search")
        return call("Image search failed") { it.searchUnsplashPhotos(query, page, activeBillingGroupId()) }
            .onSuccess { refreshBillingUsageLedger() }
    }

    suspend fun searchYandexPhotos(query: String, page: Int = 1): Result<List<com.example.govori.api.dto.YandexImageDto>> {
        if (!hasBackendBillingSession()) return anonymousBackendBillingFailure("Image search")
        return call("Image search failed") { it.searchYandexPhotos(query, page, activeBillingGroupId()) }
            .onSuccess { refreshBillingUsageLedger() }
    }

    /**
     * Needs no session and is not billed, so no ledger refresh follows.
     */
    suspend fun searchArasaac(query: String): Result<List<ArasaacPictogramDto>> =
        call("ARASAAC search failed") { it.searchArasaac(query) }.map { response ->
            response.results.orEmpty().map { dto ->
                dto.copy(local_image_url = dto.local_image_url?.takeIf { it.isNotBlank() }?.let(::resolveMediaUrl))
            }
        }

    suspend fun createChatCard(groupId: Int, request: ChatCardCreateRequest): Result<ChatCardCreateResponse> =
        call("Не удалось создать карточку") { it.createChatCard(groupId, request) }

    suspend fun dictationCards(groupId: Int, text: String): Result<DictationCardsResponse> =
        call("Не удалось разобрать фразу") { it.dictationCards(groupId, DictationCardsRequest(text)) }

    suspend fun postChatTyping(
        groupId: Int,
        sender: String,
        isTyping: Boolean,
        conversationId: Int? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The client id lets the server tell this device's typing signal from others.
            val request = ChatTypingRequest(
                state = if (isTyping) "typing" else "stopped",
                sender = sender,
                client_id = prefsManager.realtimeClientId,
                conversation_id = conversationId,
            )
            val response = api.postChatTyping(groupId, request)
            // Only the status counts; the body is not read.
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(Exception(serverMessage(response, "Typing signal failed")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Sends the stored crash reports and deletes those the server took; gives how many went. */
    suspend fun flushCrashReports(): Result<Int> = withContext(Dispatchers.IO) {
        // Each pending item is a pair: the first part is passed to delete, the second is sent.
        val pending = com.example.govori.services.CrashReporter.pending(context)
        // With nothing stored, no request is made and 0 is returned.
        if (pending.isEmpty()) return@withContext Result.success(0)
        try {
            val response = api.sendCrashReports(CrashReportsRequest(pending.map { it.second }))
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception(serverMessage(response, "HTTP ${response.code()}")))
            }
            // Reports are deleted only after a 2xx, so a failed send keeps them for the next
            // flush.
            com.example.govori.services.CrashReporter.delete(pending.map { it.first })
            Result.success(pending.size)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- messenger -------------------------------------------------------------------------

    suspend fun getConversations(groupId: Int): Result<ConversationsResponse> =
        call("Не удалось загрузить диалоги") { it.getConversations(groupId) }

    suspend fun getConversationMessages(groupId: Int, conversationId: Int): Result<List<ConversationMessageDto>> =
        call("Не удалось загрузить сообщения") { it.getConversationMessages(groupId, conversationId) }
            .map { it.messages.orEmpty() }

    suspend fun postConversationReceipts(
        groupId: Int,
        conversationId: Int,
        messageIds: List<Int>,
        profileId: Int?,
    ): Result<List<MessageReceiptChange>> =
        call("Receipts failed") {
            // Every receipt sent is of status "read", for all the given message ids at once.
            it.postConversationReceipts(
                groupId,
                conversationId,
                ConversationReceiptsRequest(RECEIPT_STATUS_READ, messageIds, profileId, prefsManager.realtimeClientId),
            )
        }.map { it.receipts.orEmpty() }

    suspend fun updateConversationMessage(
        groupId: Int,
        conversationId: Int,
        msgId: Int,
        actingProfileId: Int?,
        body: DialogueMessagePatchRequest,
    ): Result<ConversationMessageDto> =
        call("Не удалось изменить сообщение") {
            it.updateConversationMessage(
                groupId, conversationId, msgId, actingProfileId?.toString().orEmpty(), prefsManager.realtimeClientId, body,
            )
        }.mapCatching { it.message ?: throw Exception("Не удалось изменить сообщение") }

    suspend fun deleteConversationMessage(
        groupId: Int,
        conversationId: Int,
        msgId: Int,
        actingProfileId: Int?,
    ): Result<Unit> =
        call("Не удалось удалить сообщение") {
            it.deleteConversationMessage(
                groupId, conversationId, msgId, actingProfileId?.toString().orEmpty(), prefsManager.realtimeClientId,
            )
        }.map { }

    suspend fun getMessengerSettings(groupId: Int): Result<MessengerSettingsDto> =
        call("Не удалось загрузить настройки") { it.getMessengerSettings(groupId) }
            .mapCatching { it.settings ?: throw Exception(it.message ?: "Не удалось загрузить настройки") }

    suspend fun updateMessengerSettings(groupId: Int, patch: Map<String, Any?>): Result<MessengerSettingsDto> =
        call("Не удалось сохранить настройки") { it.updateMessengerSettings(groupId, patch) }
            .mapCatching { it.settings ?: throw Exception(it.message ?: "Не удалось сохранить настройки") }

    suspend fun getParticipantVoices(groupId: Int): Result<ParticipantVoicesResponse> =
        call("Не удалось загрузить участников") { it.getParticipantVoices(groupId) }

    suspend fun updateParticipantVoice(
        groupId: Int,
        profileId: Int,
        patch: Map<String, Any?>,
    ): Result<ParticipantVoiceDto> =
        call("Не удалось сохранить участника") { it.updateParticipantVoice(groupId, profileId, patch) }
            .mapCatching { it.participant_voice ?: throw Exception(it.message ?: "Не удалось сохранить участника") }

    suspend fun ensureVirtualCompanion(groupId: Int): Result<VirtualCompanionResponse> =
        call("Virtual companion failed") { it.ensureVirtualCompanion(groupId) }

    /**
     * Full download of the server workspace (`GET sync/data`): every record goes through
     * [SyncConflictResolver]; local rows the server no longer has (and that carry a server id) are
     * removed. On success the workspace is marked as the selected server workspace.
     */
    suspend fun syncDataFromServer(): Result<Unit> = withContext(Dispatchers.IO) {
        // Unlike serverSyncGroupId, this needs only a signed-in user and a positive group id. It
        // does not require server sync mode.
        val groupId = prefsManager.groupId
        if (!prefsManager.isLoggedIn() || groupId == null || groupId <= 0) {
            return@withContext Result.failure(Exception("Sign in required"))
        }
        // A blocked session stops here, before any request or progress change.
        if (prefsManager.isServerSyncAuthBlocked()) {
            return@withContext Result.failure(ServerSyncAuthBlockedException(prefsManager.getServerSyncAuthBlockedCode() ?: 401))
        }
        // A fresh progress object drops the applied counts of any earlier run.
        publishSyncProgress(SyncProgress(stage = SyncProgress.Stage.DOWNLOADING, groupId = groupId))
        try {
            // A rejected session throws here and ends in the catch block with FAILED progress.
            val response = checkSession(createApiService().syncData(groupId, SYNC_SCOPE))
            val body = response.body()
            val data = body?.data
            // A failure is reported both as FAILED progress and as the Result.
            if (!response.isSuccessful || body?.success != true || data == null) {
                val message = body?.error ?: serverMessage(response, "Sync failed: HTTP ${response.code()}")
                publishSyncProgress(SyncProgress(stage = SyncProgress.Stage.FAILED, groupId = groupId, error = message))
                return@withContext Result.failure(Exception(message))
            }
            // The snapshot DTOs are turned into the change shape used by the incremental pull, so
            // both paths share applyRemote.
            val cards = data.cards.map { it.toChange() }
            val categories = data.categories.map { it.toChange() }
            val sets = data.sets.map { it.toChange() }
            applyRemote(
                groupId,
                SyncPullData(
                    cards = cards,
                    categories = categories,
                    sets = sets,
                    set_cards = data.set_cards,
                    set_categories = data.set_categories,
                    conversations = data.conversations,
                    conversation_participants = data.conversation_participants,
                    messenger_participant_settings = data.messenger_participant_settings,
                    message_receipts = data.message_receipts,
                    history = data.history,
                    config = data.config,
                    sync_timestamp = data.sync_timestamp,
                ),
            )
            // Must run after applyRemote, so rows inserted from this snapshot already carry server
            // ids that are in these sets and survive.
            dropRowsMissingOnServer(groupId, cards.map { it.id }.toSet(), categories.map { it.id }.toSet(), sets.map { it.id }.toSet())
            // The snapshot's timestamp becomes the cursor for later incremental pulls.
            prefsManager.lastSyncTimestamp = data.sync_timestamp
            prefsManager.markServerWorkspaceSelected()
            // DONE is copied from the current progress, so the per-kind applied counts from
            // applyRemote remain visible.
            publishSyncProgress(syncProgress.value.copy(stage = SyncProgress.Stage.DONE))
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(SyncService.TAG, "Full sync failed", e)
            publishSyncProgress(SyncProgress(stage = SyncProgress.Stage.FAILED, groupId = groupId, error = e.message))
            Result.failure(e)
        }
    }

    /**
     * Incremental pull (`POST sync/pull`) from the stored cursor; the new cursor is stored only after
     * every change was applied.
     */
    suspend fun syncIncrementalFromServer(): Result<Unit> = withContext(Dispatchers.IO) {
        // Unlike the full download, this needs server sync mode and a server-backed group.
        val groupId = serverSyncGroupId().getOrElse { return@withContext Result.failure(it) }
        try {
            // The cursor is the timestamp stored by the last successful full or incremental sync.
            val request = SyncPullRequest(prefsManager.lastSyncTimestamp, groupId, SYNC_SCOPE)
            val response = checkSession(createApiService().syncPull(request))
            val body = response.body()
            val data = body?.data
            if (!response.isSuccessful || body?.success != true || data == null) {
                return@withContext Result.failure(Exception(body?.error ?: serverMessage(response, "Pull failed: HTTP ${response.code()}")))
            }
            // If applying throws, the cursor below is not advanced, so the next pull fetches the
            // same batch again.
            applyRemote(groupId, data)
            prefsManager.lastSyncTimestamp = data.sync_timestamp
            Result.success(Unit)
        } catch (e: Exception) {
            Log.w(SyncService.TAG, "Incremental sync failed", e)
            Result.failure(e)
        }
    }

    private suspend fun pendingLocal(groupId: Int): PendingLocal {
        // Every outbox row of the group, of any known type, is read once per batch.
        val rows = outboxDao.getByTypes(groupId, OutboxType.entries.map { it.name })
        // Gson parses JSON numbers in an untyped Map as Double, hence the Number cast and toInt. A
        // payload that fails to parse, or lacks the key, is skipped.
        fun ids(prefix: String, key: String) = rows.filter { it.type.startsWith(prefix) }
            .mapNotNull { runCatching { cacheGson.fromJson(it.payload, Map::class.java)[key] as? Number }.getOrNull()?.toInt() }
            .toSet()
        // For example, a row whose type starts with CARD_ and whose payload holds "localCardId":
        // 12 puts 12 into the card set.
        return PendingLocal(ids("CARD_", "localCardId"), ids("CATEGORY_", "localCategoryId"), ids("SET_", "localSetId"))
    }

    /** Applies one batch of server changes to the local copy of [groupId]. */
    internal suspend fun applyRemote(groupId: Int, data: SyncPullData) {
        // Computed once, so outbox rows added during this batch are not seen by it.
        val pending = pendingLocal(groupId)
        // Only these four kinds count toward the total; links, messenger rows and config do not.
        val total = data.cards.size + data.categories.size + data.sets.size + data.history.size
        var progress = SyncProgress(stage = SyncProgress.Stage.APPLYING, groupId = groupId)
        publishSyncProgress(progress)
        // Each step records done/of for one kind and publishes a new progress value.
        fun step(kind: SyncProgress.Kind, done: Int, of: Int) {
            progress = progress.copy(applied = progress.applied + (kind to SyncProgress.Applied(done, of)))
            publishSyncProgress(progress)
        }
        // An empty batch still publishes one step, CARDS 0 of 0, so the applied map is never empty
        // when applying ends.
        if (total == 0) step(SyncProgress.Kind.CARDS, 0, 0)

        // Categories first (parents before children), then sets, then cards that point at both.
        data.categories.sortedBy { it.parent_id ?: 0 }.forEachIndexed { i, c ->
            applyCategory(groupId, c, c.id.let { id -> categoryDao.getByBackendId(groupId, id) }?.id in pending.categories)
            step(SyncProgress.Kind.CATEGORIES, i + 1, data.categories.size)
        }
        // Second pass: parents are resolved by server id. A parent that is not present locally
        // becomes null, and a row is written only when its parent actually changes.
        data.categories.forEach { c ->
            val local = categoryDao.getByBackendId(groupId, c.id) ?: return@forEach
            val parent = c.parent_id?.let { categoryDao.getByBackendId(groupId, it)?.id }
            if (local.parentId != parent) categoryDao.update(local.copy(parentId = parent))
        }
        // Sets come before cards, so applyCard can resolve each card's set ids.
        data.sets.forEachIndexed { i, s ->
            applySet(groupId, s, setDao.getByBackendId(groupId, s.id)?.id in pending.sets)
            step(SyncProgress.Kind.SETS, i + 1, data.sets.size)
        }
        data.cards.forEachIndexed { i, c ->
            applyCard(groupId, c, cardDao.getByBackendId(groupId, c.id)?.id in pending.cards, data.set_cards.isEmpty())
            step(SyncProgress.Kind.CARDS, i + 1, data.cards.size)
        }
        // Link rows run after every set, category and card of the batch exists, so their server
        // ids resolve.
        data.sets.forEach { s -> applySetLinks(groupId, s, data) }
        data.set_cards.forEach { applySetCard(groupId, it) }
        data.set_categories.forEach { applySetCategory(groupId, it) }
        // History comes after cards and sets because each entry maps its card ids and set id to
        // local rows.
        data.history.forEachIndexed { i, h ->
            applyHistory(groupId, h)
            step(SyncProgress.Kind.HISTORY, i + 1, data.history.size)
        }
        // Each messenger row is converted together with its stored local row, or null, before the
        // upsert.
        data.conversations?.forEach { messengerDao.upsertConversation(it.toEntity(groupId, messengerDao.getConversation(it.id))) }
        data.conversation_participants?.forEach {
            messengerDao.upsertParticipant(it.toEntity(groupId, messengerDao.getParticipantById(it.id)))
        }
        data.messenger_participant_settings?.forEach {
            messengerDao.upsertParticipantSettings(it.toEntity(groupId, messengerDao.getParticipantSettings(groupId, it.profile_id)))
        }
        data.message_receipts?.forEach { messengerDao.upsertReceipt(it.toEntity(groupId, messengerDao.getReceiptById(it.id))) }
        // Config comes last, so an active_set_id naming a set from this batch can be resolved.
        data.config?.let { applyConfig(groupId, it) }
    }

    private suspend fun applyCategory(groupId: Int, c: CategoryChange, hasPending: Boolean) {
        // Matched by server id within the group, never by name.
        val local = categoryDao.getByBackendId(groupId, c.id)
        val action = SyncConflictResolver.resolve(
            localExists = local != null,
            localSyncVersion = local?.syncVersion ?: 0,
            localDeleted = local?.deletedAt != null,
            localHasPendingChange = hasPending,
            remoteSyncVersion = c.sync_version ?: 1,
            remoteDeleted = c.deleted_at != null,
        )
        // On SKIP the local row stays exactly as it is.
        if (action == RemoteApplyAction.SKIP) return
        val entity = CategoryEntity(
            id = local?.id ?: 0,
            groupId = groupId,
            name = c.name,
            bgColor = c.bg,
            bgClass = c.bg_class,
            textColor = c.text_color,
            textClass = c.text_class,
            borderWidth = c.border ?: 0,
            sortOrder = c.sort_order ?: local?.sortOrder ?: 0,
            boost = c.boost ?: 0,
            parentId = local?.parentId,
            backendId = c.id,
            createdAt = c.created_at ?: local?.createdAt,
            updatedAt = c.updated_at,
            deletedAt = deletedOf(action, c.deleted_at),
            syncVersion = c.sync_version ?: 1,
        )
        if (local == null) categoryDao.insert(entity) else categoryDao.update(entity)
    }

    private suspend fun applySet(groupId: Int, s: SetChange, hasPending: Boolean) {
        // Matched by server id within the group.
        val local = setDao.getByBackendId(groupId, s.id)
        val action = SyncConflictResolver.resolve(
            localExists = local != null,
            localSyncVersion = local?.syncVersion ?: 0,
            localDeleted = local?.deletedAt != null,
            localHasPendingChange = hasPending,
            remoteSyncVersion = s.sync_version ?: 1,
            remoteDeleted = s.deleted_at != null,
        )
        if (action == RemoteApplyAction.SKIP) return
        // A new set starts from SetEntity's defaults. Copying keeps any local field the server
        // does not send.
        val base = local ?: SetEntity(groupId = groupId, name = s.name)
        val entity = base.copy(
            groupId = groupId,
            name = s.name,
            sortOrder = s.sort_order ?: base.sortOrder,
            backendId = s.id,
            showDisabledCards = s.show_disabled_cards ?: base.showDisabledCards,
            clickCardBehavior = s.click_card_behavior ?: base.clickCardBehavior,
            createdAt = s.created_at ?: base.createdAt,
            updatedAt = s.updated_at,
            deletedAt = deletedOf(action, s.deleted_at),
            syncVersion = s.sync_version ?: 1,
        )
        if (local == null) setDao.insert(entity) else setDao.update(entity)
    }

    private suspend fun applyCard(groupId: Int, c: CardChange, hasPending: Boolean, linksFromCard: Boolean) {
        // Matched by server id within the group.
        val local = cardDao.getByBackendId(groupId, c.id)
        val action = SyncConflictResolver.resolve(
            localExists = local != null,
            localSyncVersion = local?.syncVersion ?: 0,
            localDeleted = local?.deletedAt != null,
            localHasPendingChange = hasPending,
            remoteSyncVersion = c.sync_version ?: 1,
            remoteDeleted = c.deleted_at != null,
        )
        if (action == RemoteApplyAction.SKIP) return
        // Built from scratch, so any field not set here takes CardEntity's default, even for an
        // existing row.
        val entity = CardEntity(
            id = local?.id ?: 0,
            groupId = groupId,
            name = c.name,
            eventLink = c.event_link,
            bgColor = c.bg,
            bgClass = c.bg_class,
            textColor = c.text_color,
            textClass = c.text_class,
            borderWidth = c.border ?: 0,
            imagePath = c.image_url?.takeIf { it.isNotBlank() }?.let(::resolveMediaUrl) ?: local?.imagePath,
            thumbPath = c.thumb_url?.takeIf { it.isNotBlank() }?.let(::resolveMediaUrl) ?: local?.thumbPath,
            audioPath = c.audio_url?.takeIf { it.isNotBlank() }?.let(::resolveMediaUrl) ?: local?.audioPath,
            categoryId = c.category_id?.let { categoryDao.getByBackendId(groupId, it)?.id },
            usageCount = c.used_counter ?: local?.usageCount ?: 0,
            lastUsedAt = c.used_at ?: local?.lastUsedAt,
            sortOrder = c.sort_order ?: local?.sortOrder ?: 0,
            boost = c.boost ?: 0,
            backendId = c.id,
            unavailableNow = c.unavailable_now ?: false,
            createdAt = c.created_at ?: local?.createdAt,
            updatedAt = c.updated_at,
            deletedAt = deletedOf(action, c.deleted_at),
            syncVersion = c.sync_version ?: 1,
        )
        // A new card's generated id is used for the set links that follow.
        val localId = if (local == null) cardDao.insertCardReturningId(entity).toInt() else {
            cardDao.updateCard(entity)
            local.id
        }
        // Without explicit set_cards rows the card's own set_ids carry its links.
        val remoteSetIds = c.set_ids
        // Only when the batch has no set_cards rows and the card sent set_ids. A null list leaves
        // the links alone; an empty list removes them all.
        if (linksFromCard && remoteSetIds != null && localId > 0) {
            // Server set ids without a local set are dropped.
            val localSetIds = remoteSetIds.mapNotNull { setDao.getByBackendId(groupId, it)?.id }
            val kept = setDao.getSetIdsForCard(localId)
            // Links change only when the sets differ. For example, kept [1,2] and wanted [2,3]
            // delete the link to 1 and insert one to 3.
            if (kept.toSet() != localSetIds.toSet()) {
                kept.filter { it !in localSetIds }.forEach { setId ->
                    setDao.getSetCardCrossRefs(setId).firstOrNull { it.cardId == localId }?.let { setDao.deleteSetCardCrossRef(it) }
                }
                localSetIds.filter { it !in kept }.forEach { setId ->
                    setDao.insertSetCardCrossRef(SetCardCrossRef(setId = setId, cardId = localId))
                }
            }
        }
    }

    /** A set's card_ids/category_ids, used when the batch has no explicit link rows for them. */
    private suspend fun applySetLinks(groupId: Int, s: SetChange, data: SyncPullData) {
        // A set that was skipped, or is not stored locally, gets no link changes.
        val localSet = setDao.getByBackendId(groupId, s.id) ?: return
        val categoryIds = s.category_ids
        // Only when the batch has no explicit set_categories rows and the set sent category_ids. A
        // null list leaves the links alone.
        if (data.set_categories.isEmpty() && categoryIds != null) {
            // Server category ids without a local category are dropped.
            val wanted = categoryIds.mapNotNull { categoryDao.getByBackendId(groupId, it)?.id }
            val current = setDao.getSetCategoryCrossRefs(localSet.id)
            // For example, wanted [4,5] against current links to 5 and 6 deletes the link to 6 and
            // inserts one to 4.
            current.filter { it.categoryId !in wanted }.forEach { setDao.deleteSetCategoryCrossRef(it) }
            wanted.filter { id -> current.none { it.categoryId == id } }.forEach {
                setDao.insertSetCategoryCrossRef(SetCategoryCrossRef(setId = localSet.id, categoryId = it))
            }
        }
    }

    private suspend fun applySetCard(groupId: Int, link: SetCardChange) {
        // A link whose set or card is not stored locally is ignored.
        val setId = setDao.getByBackendId(groupId, link.set_id)?.id ?: return
        val cardId = cardDao.getByBackendId(groupId, link.card_id)?.id ?: return
        val existing = setDao.getSetCardCrossRefs(setId).firstOrNull { it.cardId == cardId }
        // A remote version lower than the stored one is ignored. An equal or higher version
        // replaces the link.
        if (existing != null && (link.sync_version ?: 1) < existing.syncVersion) return
        // The old link is removed before the insert, so the new row is not merged with the old
        // one.
        existing?.let { setDao.deleteSetCardCrossRef(it) }
        // A deleted link ends here, after the old one is removed, so it is simply gone locally.
        if (link.deleted_at != null) return
        setDao.insertSetCardCrossRef(
            SetCardCrossRef(
                setId = setId,
                cardId = cardId,
                unavailableInSet = link.unavailable_now ?: false,
                sortOrder = link.order,
                boost = link.boost ?: 0,
                usageCount = link.used_counter ?: existing?.usageCount ?: 0,
                lastUsedAt = link.used_at ?: existing?.lastUsedAt,
                createdAt = link.created_at,
                updatedAt = link.updated_at,
                syncVersion = link.sync_version ?: 1,
            ),
        )
    }

    private suspend fun applySetCategory(groupId: Int, link: SetCategoryChange) {
        // A link whose set or category is not stored locally is ignored.
        val setId = setDao.getByBackendId(groupId, link.set_id)?.id ?: return
        val categoryId = categoryDao.getByBackendId(groupId, link.category_id)?.id ?: return
        val existing = setDao.getSetCategoryCrossRefs(setId).firstOrNull { it.categoryId == categoryId }
        // Same version rule as card links: only a lower remote version is ignored.
        if (existing != null && (link.sync_version ?: 1) < existing.syncVersion) return
        existing?.let { setDao.deleteSetCategoryCrossRef(it) }
        // A deleted link is just removed.
        if (link.deleted_at != null) return
        setDao.insertSetCategoryCrossRef(
            SetCategoryCrossRef(
                setId = setId,
                categoryId = categoryId,
                sortOrder = link.order,
                boost = link.boost ?: 0,
                createdAt = link.created_at,
                updatedAt = link.updated_at,
                syncVersion = link.sync_version ?: 1,
            ),
        )
    }

    /**
     * Server history rows are matched by server id, then by client message id (a row this device
     * sent); a row still waiting to be sent is left alone.
     */
    private suspend fun applyHistory(groupId: Int, h: HistoryChange) {
        // server_id is preferred when both ids are sent.
        val backendId = h.server_id ?: h.id
        val existing = historyDao.getHistoryByBackendId(groupId, backendId)
            ?: h.client_message_id?.trim()?.takeIf { it.isNotEmpty() }?.let { historyDao.getHistoryByClientMessageId(groupId, it) }
        // This device's own row is still waiting to be sent. It only gets the server id and time,
        // and its local content is kept.
        if (existing != null && existing.localPending && existing.backendId == null) {
            historyDao.markHistorySynced(existing.id, backendId, h.updated_at ?: existing.updatedAt)
            return
        }
        // Card ids without a local card are dropped from the entry.
        val localCards = h.card_ids.mapNotNull { cardDao.getByBackendId(groupId, it) }
        // The combo key is built from the local ids and names of the resolved cards.
        val comboKey = buildHistoryComboKey(localCards.map { HistoryComboCard(id = it.id, name = it.name) })
        val entity = h.toHistoryEntity(
            groupId = groupId,
            backendId = backendId,
            existing = existing,
            localSetId = h.set_id?.let { setDao.getByBackendId(groupId, it)?.id },
            localCardIds = localCards.map { it.id },
            comboKey = comboKey,
            now = System.currentTimeMillis() / 1000,
            localCardsSnapshot = (h.cards_snapshot ?: h.cards)?.takeIf { it.isJsonArray && it.asJsonArray.size() > 0 }?.toString(),
            localQuickReplies = h.quick_replies?.takeIf { it.isJsonArray && it.asJsonArray.size() > 0 }?.toString(),
        )
        if (existing == null) historyDao.insertHistory(entity) else historyDao.updateHistory(entity)
    }

    /** Config keys the server sent are applied to the group's settings; absent keys stay as they are. */
    private suspend fun applyConfig(groupId: Int, c: ConfigChange) {
        // A config without a version counts as version 1.
        val remoteVersion = c.sync_version ?: 1
        // Settings live in prefs for the active group only, so config for any other group is
        // ignored.
        if (prefsManager.activeGroupId != groupId) return
        // An equal version is applied again; only a lower one is ignored.
        if (remoteVersion < prefsManager.configSyncVersion) return
        val p = prefsManager
        // hasField tells a key that is absent from one sent as null. Here null clears the active
        // set, and so does a set that is not stored locally.
        if (c.hasField("active_set_id")) p.activeSetId = c.active_set_id?.let { setDao.getByBackendId(groupId, it)?.id }
        // For these flags a null value leaves the setting unchanged.
        if (c.hasField("cards_in_folders")) c.cards_in_folders?.let { p.showCategoriesOnMain = it }
        if (c.hasField("cards_scroll_by_screen")) c.cards_scroll_by_screen?.let { p.cardsScrollByScreen = it }
        if (c.hasField("cards_voice_provider")) c.cards_voice_provider?.let { p.cardsVoiceProvider = it }
        // The two voice fields take null as a value, so the server can clear them.
        if (c.hasField("cards_browser_voice")) p.cardsBrowserVoice = c.cards_browser_voice
        if (c.hasField("cards_voice")) p.cardsYandexVoice = c.cards_voice
        if (c.hasField("show_disabled_cards")) c.show_disabled_cards?.let { p.showDisabledCards = it }
        if (c.hasField("use_ai_phrase_generation")) c.use_ai_phrase_generation?.let { p.useAiPhraseGeneration = it }
        if (c.hasField("cards_delete_after_play")) c.cards_delete_after_play?.let { p.clearSelectedCardsOnPlay = it }
        if (c.hasField("close_category_on_card_selection")) c.close_category_on_card_selection?.let { p.closeCategoryOnCardSelection = it }
        if (c.hasField("pattern_lock_enabled")) c.pattern_lock_enabled?.let { p.requirePatternForAdmin = it }
        // For example, "1, 2, x,3" becomes [1,2,3]. A value with no numbers leaves the stored
        // pattern unchanged.
        if (c.hasField("pattern_lock")) c.pattern_lock?.let { raw ->
            raw.split(",").mapNotNull { it.trim().toIntOrNull() }.takeIf { it.isNotEmpty() }?.let { p.patternLock = it }
        }
        if (c.hasField("communicator_tg_enabled")) c.communicator_tg_enabled?.let { p.communicatorTgEnabled = it }
        // A null token or chat id list is stored as an empty string.
        if (c.hasField("communicator_tg_bot_token")) p.communicatorTgBotToken = c.communicator_tg_bot_token.orEmpty()
        if (c.hasField("communicator_tg_chat_ids")) p.communicatorTgChatIds = c.communicator_tg_chat_ids.orEmpty()
        // The version is stored only after every present key was applied, and then listeners are
        // told.
        p.configSyncVersion = remoteVersion
        p.notifyGroupConfigApplied()
    }

    /** After a full download: rows with a server id the snapshot no longer lists are gone on the server. */
    private suspend fun dropRowsMissingOnServer(groupId: Int, cards: Set<Int>, categories: Set<Int>, sets: Set<Int>) {
        // Cards are listed across all groups, so the group filter comes first. Rows without a
        // server id were never uploaded and are kept.
        cardDao.getAllCardsAcrossGroups()
            .filter { it.groupId == groupId && it.backendId != null && it.backendId !in cards }
            .forEach { cardDao.deleteCardById(it.id) }
        // Categories are removed with hardDelete, not with a soft delete.
        categoryDao.getAllList(groupId)
            .filter { it.backendId != null && it.backendId !in categories }
            .forEach { categoryDao.hardDelete(it) }
        // A snapshot with no sets at all removes every server-backed local set of the group.
        setDao.getAllList(groupId)
            .filter { it.backendId != null && it.backendId !in sets }
            .forEach { setDao.delete(it) }
    }

    /** Sends one push request with this device's client id; a rejected session throws. */
    internal suspend fun pushSyncChanges(api: ApiService, request: SyncPushRequest): Response<SyncPushResponse> =
        checkSession(api.syncPush(request.copy(client_id = request.client_id ?: prefsManager.realtimeClientId)))

    private suspend fun pushOnce(groupId: Int, changes: SyncPushChanges): Result<SyncPushResponse> {
        // Always targets the given group; the client id is filled in by pushSyncChanges.
        val response = pushSyncChanges(createApiService(), SyncPushRequest(changes = changes, group_id = groupId))
        val body = response.body()
        // A 2xx is not enough: the body must say success=true.
        return if (response.isSuccessful && body?.success == true) {
            Result.success(body)
        } else {
            Result.failure(Exception(body?.error ?: serverMessage(response, "Sync push failed: HTTP ${response.code()}")))
        }
    }

    /** Stores the server's version on the local rows a rebase names, so later pushes start from it. */
    private suspend fun applyRebases(groupId: Int, rebases: List<SyncVersionRebase>) {
        // Each rebase is matched to a local row by server id. Unknown types and rows not found
        // locally are skipped.
        rebases.forEach { r ->
            when (r.type) {
                "card" -> r.id?.let { cardDao.getByBackendId(groupId, it) }?.let { cardDao.raiseSyncVersion(it.id, r.serverVersion) }
                "category" -> r.id?.let { categoryDao.getByBackendId(groupId, it) }?.let { categoryDao.update(it.copy(syncVersion = r.serverVersion)) }
                "set" -> r.id?.let { setDao.getByBackendId(groupId, it) }?.let { setDao.update(it.copy(syncVersion = r.serverVersion)) }
                "set_card" -> {
                    val setId = r.setId?.let { setDao.getByBackendId(groupId, it) }?.id
                    val cardId = r.cardId?.let { cardDao.getByBackendId(groupId, it) }?.id
                    // A set-card link is changed only when both ends are stored locally.
                    if (setId != null && cardId != null) setDao.raiseSetCardSyncVersion(setId, cardId, r.serverVersion)
                }
                "config" -> prefsManager.configSyncVersion = r.serverVersion
            }
        }
    }

    /**
     * Pushes [changes] and settles the conflicts the server reports: stale versions are rebased onto
     * the server's and sent once more; on delete/restore/hard_delete the lifecycle answers decide
     * ([LifecycleConflictResolver]); anything else fails so the caller queues the change.
     */
    internal suspend fun pushChanges(
        changes: SyncPushChanges,
        operation: String? = null,
        recreate: (suspend () -> Result<SyncPushResponse>)? = null,
    ): Result<SyncPushResponse> = withContext(Dispatchers.IO) {
        try {
            // Resolved inside the try, so an exception while reading prefs also becomes a failure.
            val groupId = serverSyncGroupId().getOrElse { return@withContext Result.failure(it) }
            val first = pushOnce(groupId, changes).getOrElse { return@withContext Result.failure(it) }
            // Conflicts are classified from the first answer only.
            when (val outcome = SyncPushConflictResolver.classify(first.conflicts)) {
                SyncPushConflictOutcome.Clean -> Result.success(first)
                is SyncPushConflictOutcome.Rebase -> {
                    // Local rows are brought to the server's versions first, so later pushes and
                    // pulls compare against them.
                    applyRebases(groupId, outcome.rebases)
                    // The same changes go out once more with the rebased versions. Any conflict in
                    // that answer is a failure, and there is no third try.
                    val second = pushOnce(groupId, changes.rebasedOnto(outcome.rebases)).getOrElse { return@withContext Result.failure(it) }
                    if (second.conflicts.isNullOrEmpty()) Result.success(second)
                    else Result.failure(Exception("Sync conflict: ${second.conflicts}"))
                }
                is SyncPushConflictOutcome.Unresolved -> {
                    // Without an operation name the conflict cannot be read as a lifecycle case,
                    // so it fails right away.
                    if (operation == null) return@withContext Result.failure(Exception("Sync conflict: ${outcome.conflicts}"))
                    when (LifecycleConflictResolver.classify(operation, outcome.conflicts)) {
                        // The first response is returned as success, although it listed conflicts.
                        LifecycleConflictOutcome.CLEAN, LifecycleConflictOutcome.IDEMPOTENT -> Result.success(first)
                        // Recreation exists only where the caller passed a lambda; without one,
                        // RECREATE fails like an unresolved conflict.
                        LifecycleConflictOutcome.RECREATE -> recreate?.invoke()
                            ?: Result.failure(Exception("Sync conflict: ${outcome.conflicts}"))
                        LifecycleConflictOutcome.UNRESOLVED -> Result.failure(Exception("Sync conflict: ${outcome.conflicts}"))
                    }
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun cardChange(card: CardEntity, operation: String): CardPushChange = CardPushChange(
        operation = operation,
        id = card.backendId,
        name = card.name,
        local_id = card.id,
        category_id = card.categoryId?.let { categoryDao.getById(it)?.backendId },
        set_ids = setDao.getSetIdsForCard(card.id).mapNotNull { setDao.getById(it)?.backendId },
        sort_order = card.sortOrder,
        boost = card.boost,
        unavailable_now = card.unavailableNow,
        used_counter = card.usageCount,
        used_at = card.lastUsedAt,
        sync_version = card.syncVersion,
        image_base64 = fileBase64(card.imagePath),
        thumb_base64 = fileBase64(card.thumbPath),
    )

    /** Creates the card on the server, or updates it; a new server id is stored on the local row. */
    suspend fun upsertCard(card: CardEntity): Result<Int> {
        // A card without a server id has never been uploaded, so it is created.
        val operation = if (card.backendId == null) "create" else "update"
        return pushChanges(SyncPushChanges(cards = listOf(cardChange(card, operation)))).mapCatching { body ->
            val backendId = card.backendId ?: body.createdId("cards", card.id) ?: error("Server gave no id for card ${card.id}")
            // The card is re-read, so changes made since the call started are kept and only the
            // server id is added.
            if (card.backendId == null) cardDao.getCardById(card.id)?.let { cardDao.updateCard(it.copy(backendId = backendId)) }
            backendId
        }
    }

    private suspend fun cardLifecycle(card: CardEntity, operation: String): Result<Boolean> {
        // A card the server never had needs no delete there; a restore of it is a create.
        if (card.backendId == null) {
            // For a card the server never had: a restore creates it, and a delete or hard delete
            // is a success with no request.
            return if (operation == "restore") upsertCard(card.copy(deletedAt = null)).map { true } else Result.success(true)
        }
        // Lifecycle changes send only ids and version, not the card's content.
        val change = CardPushChange(operation = operation, id = card.backendId, local_id = card.id, sync_version = card.syncVersion)
        // The operation name lets conflicts go to LifecycleConflictResolver. For RECREATE, the
        // card is created again and its new server id is stored.
        return pushChanges(SyncPushChanges(cards = listOf(change)), operation) {
            upsertCard(card.copy(backendId = null)).map { SyncPushResponse(success = true) }
        }.map { true }
    }

    suspend fun deleteCardOnServer(card: CardEntity): Result<Boolean> = cardLifecycle(card, "delete")

    suspend fun restoreCardOnServer(card: CardEntity): Result<Boolean> = cardLifecycle(card, "restore")

    suspend fun hardDeleteCardOnServer(card: CardEntity): Result<Boolean> = cardLifecycle(card, "hard_delete")

    suspend fun pushCardGlobalAvailability(card: CardEntity, unavailable: Boolean): Result<Boolean> {
        // Fails with no request when the card has no server id yet.
        val backendId = card.backendId ?: return Result.failure(Exception("Card ${card.id} is not on the server yet"))
        val change = CardPushChange(
            operation = "update", id = backendId, local_id = card.id, unavailable_now = unavailable, sync_version = card.syncVersion,
        )
        return pushChanges(SyncPushChanges(cards = listOf(change))).map { true }
    }

    /** Sends a card's usage counters, and those of its link in [localSetId] when given. */
    internal suspend fun pushCardUsage(localCardId: Int, localSetId: Int?): Result<Boolean> {
        // A card that no longer exists locally has nothing to send, so this counts as success.
        val card = cardDao.getCardById(localCardId) ?: return Result.success(true)
        val backendId = card.backendId ?: return Result.failure(Exception("Card $localCardId is not on the server yet"))
        val cardChange = CardPushChange(
            operation = "update", id = backendId, local_id = card.id,
            used_counter = card.usageCount, used_at = card.lastUsedAt, sync_version = card.syncVersion,
        )
        val set = localSetId?.let { setDao.getById(it) }
        val link = set?.let { s -> setDao.getSetCardCrossRefs(s.id).firstOrNull { it.cardId == card.id } }
        // Set usage is added only when the set has a server id and the card is linked to it;
        // otherwise only the card's own counters go.
        val setCard = if (set?.backendId != null && link != null) {
            SetCardPushChange(
                operation = "update", set_id = set.backendId, card_id = backendId,
                used_counter = link.usageCount, used_at = link.lastUsedAt, sync_version = link.syncVersion,
            )
        } else {
            null
        }
        // The card and its link go together in one push.
        return pushChanges(SyncPushChanges(cards = listOf(cardChange), set_cards = setCard?.let { listOf(it) })).map { true }
    }

    private suspend fun categoryChange(category: CategoryEntity, operation: String): CategoryPushChange =
        CategoryPushChange(
            operation = operation,
            id = category.backendId,
            name = category.name,
            local_id = category.id,
            parent_id = category.parentId?.let { categoryDao.getById(it)?.backendId },
            set_ids = setDao.getAllSetCategoryCrossRefs(category.groupId)
                .filter { it.categoryId == category.id }
                .mapNotNull { setDao.getById(it.setId)?.backendId },
            sort_order = category.sortOrder,
            boost = category.boost,
            sync_version = category.syncVersion,
        )

    suspend fun upsertCategory(category: CategoryEntity): Result<Int> {
        // A category without a server id is created; one with a server id is updated.
        val operation = if (category.backendId == null) "create" else "update"
        return pushChanges(SyncPushChanges(categories = listOf(categoryChange(category, operation)))).mapCatching { body ->
            val backendId = category.backendId ?: body.createdId("categories", category.id)
                ?: error("Server gave no id for category ${category.id}")
            if (category.backendId == null) {
                // Re-read, so only the server id is added to the current row.
                categoryDao.getById(category.id)?.let { categoryDao.update(it.copy(backendId = backendId)) }
            }
            backendId
        }
    }

    private suspend fun categoryLifecycle(category: CategoryEntity, operation: String): Result<Boolean> {
        if (category.backendId == null) {
            // Same rule as cards: a restore of a never-uploaded category creates it, and a delete
            // needs no request.
            return if (operation == "restore") upsertCategory(category.copy(deletedAt = null)).map { true } else Result.success(true)
        }
        val change = CategoryPushChange(operation = operation, id = category.backendId, local_id = category.id, sync_version = category.syncVersion)
        // On RECREATE the category is created again and gets a new server id.
        return pushChanges(SyncPushChanges(categories = listOf(change)), operation) {
            upsertCategory(category.copy(backendId = null)).map { SyncPushResponse(success = true) }
        }.map { true }
    }

    suspend fun deleteCategoryOnServer(category: CategoryEntity): Result<Boolean> = categoryLifecycle(category, "delete")

    suspend fun restoreCategoryOnServer(category: CategoryEntity): Result<Boolean> = categoryLifecycle(category, "restore")

    suspend fun hardDeleteCategoryOnServer(category: CategoryEntity): Result<Boolean> = categoryLifecycle(category, "hard_delete")

    suspend fun upsertSet(set: SetEntity): Result<Int> {
        // A set without a server id is created; one with a server id is updated.
        val operation = if (set.backendId == null) "create" else "update"
        return pushChanges(SyncPushChanges(sets = listOf(setChange(set, operation)))).mapCatching { body ->
            val backendId = set.backendId ?: body.createdId("sets", set.id) ?: error("Server gave no id for set ${set.id}")
            // Re-read, so only the server id is added to the current set row.
            if (set.backendId == null) setDao.getById(set.id)?.let { setDao.update(it.copy(backendId = backendId)) }
            backendId
        }
    }

    private suspend fun setLifecycle(set: SetEntity, operation: String): Result<Boolean> {
        // Same rule as cards and categories for sets the server never had.
        if (set.backendId == null) {
            return if (operation == "restore") upsertSet(set.copy(deletedAt = null)).map { true } else Result.success(true)
        }
        val change = SetPushChange(operation = operation, id = set.backendId, local_id = set.id, sync_version = set.syncVersion)
        return pushChanges(SyncPushChanges(sets = listOf(change)), operation) {
            // A RECREATE outcome for a set therefore always ends in failure, so the map below
            // never runs.
            failSetRecreation(operation).map { SyncPushResponse(success = false) }
        }.map { true }
    }

    suspend fun deleteSetOnServer(set: SetEntity): Result<Boolean> = setLifecycle(set, "delete")

    suspend fun restoreSetOnServer(set: SetEntity): Result<Boolean> = setLifecycle(set, "restore")

    suspend fun hardDeleteSetOnServer(set: SetEntity): Result<Boolean> = setLifecycle(set, "hard_delete")

    /**
     * Both ends must already be on the server. The set is checked first, so its message wins when
     * both are missing.
     */
    private suspend fun linkIds(setId: Int, cardOrCategory: suspend () -> Int?): Result<Pair<Int, Int>> {
        val setBackendId = setDao.getById(setId)?.backendId ?: return Result.failure(Exception("Set $setId is not on the server yet"))
        val otherBackendId = cardOrCategory() ?: return Result.failure(Exception("Item is not on the server yet"))
        return Result.success(setBackendId to otherBackendId)
    }

    suspend fun pushSetCardCreate(setId: Int, cardId: Int, unavailable: Boolean = false): Result<Boolean> {
        val (s, c) = linkIds(setId) { cardDao.getCardById(cardId)?.backendId }.getOrElse { return Result.failure(it) }
        // The new link is created with the given availability.
        return pushChanges(SyncPushChanges(set_cards = listOf(SetCardPushChange("create", s, c, unavailable_now = unavailable)))).map { true }
    }

    suspend fun pushSetCardDelete(setId: Int, cardId: Int): Result<Boolean> {
        val (s, c) = linkIds(setId) { cardDao.getCardById(cardId)?.backendId }.getOrElse { return Result.failure(it) }
        // Passes "delete", so conflicts go through LifecycleConflictResolver instead of failing at
        // once.
        return pushChanges(SyncPushChanges(set_cards = listOf(SetCardPushChange("delete", s, c))), "delete").map { true }
    }

    suspend fun pushSetCardAvailability(setId: Int, cardId: Int, unavailable: Boolean): Result<Boolean> {
        val (s, c) = linkIds(setId) { cardDao.getCardById(cardId)?.backendId }.getOrElse { return Result.failure(it) }
        // The local link's version is sent; it is null when the link is not stored locally.
        val version = setDao.getSetCardCrossRefs(setId).firstOrNull { it.cardId == cardId }?.syncVersion
        val change = SetCardPushChange("update", s, c, unavailable_now = unavailable, sync_version = version)
        return pushChanges(SyncPushChanges(set_cards = listOf(change))).map { true }
    }

    suspend fun pushSetCategoryCreate(setId: Int, categoryId: Int): Result<Boolean> {
        val (s, c) = linkIds(setId) { categoryDao.getById(categoryId)?.backendId }.getOrElse { return Result.failure(it) }
        return pushChanges(SyncPushChanges(set_categories = listOf(SetCategoryPushChange("create", s, c)))).map { true }
    }

    suspend fun pushSetCategoryDelete(setId: Int, categoryId: Int): Result<Boolean> {
        val (s, c) = linkIds(setId) { categoryDao.getById(categoryId)?.backendId }.getOrElse { return Result.failure(it) }
        // Passes "delete", as for set-card links.
        return pushChanges(SyncPushChanges(set_categories = listOf(SetCategoryPushChange("delete", s, c))), "delete").map { true }
    }

    /** Sends a set-category link's order and boost as they are stored. */
    internal suspend fun pushSetCategoryUpdate(setId: Int, categoryId: Int): Result<Boolean> {
        val (s, c) = linkIds(setId) { categoryDao.getById(categoryId)?.backendId }.getOrElse { return Result.failure(it) }
        // A link that no longer exists locally has nothing to send, so this counts as success.
        val link = setDao.getSetCategoryCrossRefs(setId).firstOrNull { it.categoryId == categoryId }
            ?: return Result.success(true)
        val change = SetCategoryPushChange("update", s, c, order = link.sortOrder, boost = link.boost, sync_version = link.syncVersion)
        return pushChanges(SyncPushChanges(set_categories = listOf(change))).map { true }
    }

    suspend fun pushConfigPatch(patch: ConfigPushChange): Result<Boolean> {
        // A patch without its own version gets the stored config version, so its base matches the
        // last applied config.
        val change = patch.copy(sync_version = patch.sync_version ?: prefsManager.configSyncVersion)
        return pushChanges(SyncPushChanges(config = listOf(change))).map { true }
    }

    /** Sends the active set (a null id clears it on the server). */
    suspend fun pushActiveSet(setId: Int?): Result<Boolean> {
        val backendId = if (setId == null) null else {
            // A set that has not been uploaded fails here, before anything is sent.
            setDao.getById(setId)?.backendId ?: return Result.failure(Exception("Set $setId is not on the server yet"))
        }
        // include_active_set_id is set for both cases, including the null id that clears.
        return pushConfigPatch(ConfigPushChange(active_set_id = backendId, include_active_set_id = true))
    }

    /** Sends a local history row (a communicator phrase or a messenger message) and stores its server id. */
    internal suspend fun pushHistory(entry: CommunicatorHistoryEntity): Result<Int> {
        val groupId = entry.groupId
        val change = HistoryPushChange(
            operation = if (entry.backendId == null) "create" else "update",
            id = entry.backendId,
            local_id = entry.id,
            set_id = entry.setId?.let { setDao.getById(it)?.backendId },
            text = entry.text,
            card_ids = entry.cardIdsCsv.split(',').mapNotNull { it.trim().toIntOrNull() }
                .mapNotNull { cardDao.getCardById(it)?.backendId },
            is_llm_generated = entry.isLlmGenerated,
            is_manually_edited = entry.isManuallyEdited,
            created_at = entry.createdAt,
            updated_at = entry.updatedAt,
            conversation_id = entry.conversationId,
            client_message_id = entry.clientMessageId,
            in_reply_to_id = entry.inReplyToId
                ?: entry.inReplyToLocalId?.let { historyDao.getHistoryById(it)?.backendId },
            input_mode = entry.inputMode.ifBlank { null },
            sender_profile_id = entry.senderProfileId,
            channel = entry.channel,
            sender = entry.sender,
            cards_snapshot = entry.cardsSnapshot?.let { runCatching { cacheGson.fromJson<List<ConversationMessageCardDto>>(it, cardDtoListType) }.getOrNull() }.orEmpty(),
            quick_replies = entry.quickReplies?.let { runCatching { cacheGson.fromJson<List<DialogueQuickReplyDto>>(it, quickReplyListType) }.getOrNull() }.orEmpty(),
        )
        // pushChanges always targets the prefs group, so rows of another group are refused instead
        // of being sent there.
        if (groupId != prefsManager.groupId) return Result.failure(Exception("History row belongs to group $groupId"))
        return pushChanges(SyncPushChanges(history = listOf(change))).mapCatching { body ->
            val backendId = entry.backendId ?: body.createdId("history", entry.id) ?: error("Server gave no id for history ${entry.id}")
            // The local updatedAt is kept with the new server id.
            historyDao.markHistorySynced(entry.id, backendId, entry.updatedAt)
            backendId
        }
    }

    /** Sends one local billing usage event and marks it synced. */
    internal suspend fun pushBillingUsageEvent(event: BillingUsageEventEntity): Result<Boolean> {
        // A detail map with nullable values is needed for Gson to read back the stored detailJson.
        val detailType = object : TypeToken<Map<String, Any?>>() {}.type
        val change = BillingUsagePushChange(
            local_id = event.id,
            wallet_scope = event.walletScope,
            feature_key = event.featureKey,
            feature_title = event.featureTitle,
            amount = event.amount,
            tokens_used = event.tokensUsed,
            token_balance_after = event.tokenBalanceAfter,
            source = event.source,
            detail = event.detailJson?.let { runCatching { cacheGson.fromJson<Map<String, Any?>>(it, detailType) }.getOrNull() }.orEmpty(),
            created_at = event.createdAt,
        )
        return pushChanges(SyncPushChanges(billing_usage_events = listOf(change))).map { body ->
            billingUsageEventDao.markSynced(event.id, backendEventId = body.createdId("billing_usage_events", event.id))
            true
        }
    }

    /** Sends the order of items inside a set or a category (`PUT groups/{id}/sort`). */
    internal suspend fun pushGroupSort(request: GroupSortRequest): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val groupId = serverSyncGroupId().getOrElse { return@withContext Result.failure(it) }
            val response = checkSession(createApiService().updateGroupSort(groupId, request))
            // A 2xx counts as success unless the body explicitly says success=false; an empty body
            // is accepted.
            if (response.isSuccessful && response.body()?.success != false) Result.success(true)
            else Result.failure(Exception(response.body()?.error ?: serverMessage(response, "Sort failed")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Lives in filesDir, together with its metadata file.
     */
    private fun audioCacheDir(): File = File(context.filesDir, AUDIO_CACHE_DIR_NAME)

    private fun readAudioCacheMetadata(): AudioCacheMetadata {
        val file = File(audioCacheDir(), AUDIO_CACHE_METADATA_FILE)
        // A missing or unparseable metadata file gives an empty cache instead of an error.
        if (!file.isFile) return AudioCacheMetadata()
        return runCatching { cacheGson.fromJson(file.readText(), AudioCacheMetadata::class.java) }.getOrNull() ?: AudioCacheMetadata()
    }

    private fun writeAudioCacheMetadata(metadata: AudioCacheMetadata) {
        // The directory is created on first write.
        val dir = audioCacheDir().apply { mkdirs() }
        File(dir, AUDIO_CACHE_METADATA_FILE).writeText(cacheGson.toJson(metadata))
    }

    /** Drops entries older than the age limit or missing on disk, then the least recently used over the size limit. */
    private fun trimAudioCache(metadata: AudioCacheMetadata, now: Long): AudioCacheMetadata {
        val dir = audioCacheDir()
        // 30 days × 86,400,000 ms = 2,592,000,000 ms.
        val maxAgeMillis = AUDIO_CACHE_MAX_AGE_DAYS * 24 * 60 * 60 * 1000
        val kept = mutableMapOf<String, AudioCacheEntry>()
        var size = 0L
        // Entries are visited in the order AudioCacheLastUsedDescendingComparator gives, and each
        // is kept or deleted on its own. For example, 60 MiB, 50 MiB and 10 MiB in that order keep
        // 60 and 10 and drop 50, since 110 would pass the 100 MiB limit.
        metadata.entries.values.sortedWith(AudioCacheLastUsedDescendingComparator()).forEach { entry ->
            val file = File(dir, entry.fileName)
            val fresh = now - entry.lastUsedAtMillis <= maxAgeMillis
            // An entry is kept only while it is within the age limit, its file exists and the
            // running total stays within the size limit.
            if (fresh && file.isFile && size + entry.sizeBytes <= AUDIO_CACHE_MAX_SIZE_BYTES) {
                kept[entry.key] = entry
                size += entry.sizeBytes
            } else {
                // A dropped entry's file is deleted as well, so the directory follows the
                // metadata.
                file.delete()
            }
        }
        return metadata.copy(entries = kept)
    }

    /**
     * Server speech for [text]: played from the audio cache when this voice and text were fetched
     * before, else synthesised by the server (`POST api/v2/audio`) and downloaded into the cache. The
     * answer's url is the local file, or the server's url when the download failed.
     */
    suspend fun synthesizeYandexAudio(
        text: String,
        speakerVoiceId: String?,
        additionalCardIds: List<Int> = emptyList(),
        plainPhrase: Boolean = false,
        onDownloadProgress: ((AudioDownloadProgress) -> Unit)? = null,
    ): Result<AudioSynthesisResponse> = withContext(Dispatchers.IO) {
        // An explicit non-blank voice wins over the stored voice. When both are blank, the key
        // uses an empty voice.
        val voice = speakerVoiceId?.takeIf { it.isNotBlank() } ?: prefsManager.cardsYandexVoice?.takeIf { it.isNotBlank() }
        val key = audioCacheKey(text, voice.orEmpty())
        val now = System.currentTimeMillis()
        val metadata = readAudioCacheMetadata()
        // An entry whose file is gone counts as a miss and is fetched again.
        val cached = metadata.entries[key]?.takeIf { File(audioCacheDir(), it.fileName).isFile }
        if (cached != null) {
            // A hit only refreshes lastUsedAt, which the size trim uses. No trim runs on a hit.
            writeAudioCacheMetadata(metadata.copy(entries = metadata.entries + (key to cached.copy(lastUsedAtMillis = now))))
            val file = File(audioCacheDir(), cached.fileName)
            // Cached audio is served without a session and without billing.
            return@withContext Result.success(
                AudioSynthesisResponse(text = text, voice = cached.voice.ifBlank { voice }, file_name = cached.fileName, url = file.absolutePath, status = "cached"),
            )
        }
        // Only a cache miss needs a session, because synthesis is billed on the server.
        if (!hasBackendBillingSession()) return@withContext anonymousBackendBillingFailure("Speech synthesis")
        try {
            val request = AudioSynthesisRequest(
                text = text,
                voice = voice,
                group_id = activeBillingGroupId(),
                ids = additionalCardIds,
                system_preview = plainPhrase,
            )
            val response = createApiService().synthesizeAudio(request)
            val body = response.body()
            val remoteUrl = body?.url?.takeIf { it.isNotBlank() }?.let(::resolveMediaUrl)
            // A 2xx without a usable URL still fails.
            if (!response.isSuccessful || body == null || remoteUrl == null) {
                return@withContext Result.failure(Exception(body?.error ?: body?.message ?: serverMessage(response, "Не удалось синтезировать речь")))
            }
            // Synthesis is charged on the server, so the ledger is reloaded before the download
            // starts.
            refreshBillingUsageLedger()
            // The extension comes from the URL. For example, ".../a.ogg?x=1" gives "ogg" and a URL
            // with no dot gives "mp3", cut to at most four characters.
            val fileName = "$key.${remoteUrl.substringAfterLast('.', "mp3").substringBefore('?').take(4)}"
            val file = File(audioCacheDir(), fileName)
            val downloaded = runCatching {
                // Uses the same client, so the download carries the session cookies.
                client.newCall(Request.Builder().url(remoteUrl).build()).execute().use { http ->
                    val stream = http.body.takeIf { http.isSuccessful } ?: return@use false
                    // An unknown length (-1) is reported as a total of 0.
                    writeAudioCacheStreamToFileInternal(stream.byteStream(), stream.contentLength().coerceAtLeast(0L), file, onDownloadProgress)
                }
            }.getOrDefault(false)
            // Without a local file the server's URL is returned and nothing is cached.
            if (!downloaded) return@withContext Result.success(body.copy(url = remoteUrl))
            val entry = AudioCacheEntry(
                key = key,
                voice = body.voice ?: voice.orEmpty(),
                text = text,
                fileName = fileName,
                sizeBytes = file.length(),
                createdAtMillis = now,
                lastUsedAtMillis = now,
            )
            // The new entry is added first and then the whole cache is trimmed, so older entries
            // may be dropped to make room.
            writeAudioCacheMetadata(trimAudioCache(metadata.copy(entries = metadata.entries + (key to entry)), now))
            Result.success(body.copy(url = file.absolutePath, file_name = fileName))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getAudioCacheStats(): AudioCacheStats = withContext(Dispatchers.IO) {
        // Entries whose files are gone are not counted, although they stay in the metadata file.
        val entries = readAudioCacheMetadata().entries.values.filter { File(audioCacheDir(), it.fileName).isFile }
        AudioCacheStats(
            entryCount = entries.size,
            sizeBytes = entries.sumOf { it.sizeBytes },
            maxSizeBytes = AUDIO_CACHE_MAX_SIZE_BYTES,
            maxAgeDays = AUDIO_CACHE_MAX_AGE_DAYS,
        )
    }

    internal companion object {
        const val TAG = "SyncService"
        /**
         * The number of newest Room ledger rows checked for duplicate server ids.
         */
        const val KNOWN_EVENTS_WINDOW = 500
        const val CSRF_HEADER = "X-CSRFToken"
        /**
         * Requests with these methods are sent without the CSRF header.
         */
        val SAFE_METHODS = setOf("GET", "HEAD", "OPTIONS", "TRACE")
    }
}

/** Epoch milliseconds of an ISO time string, or null. */
internal fun parseSyncTimestampMillis(value: String?): Long? =
    com.example.govori.data.parseSyncTimestamp(value)?.let { it * 1000 }

fun audioCacheKey(text: String, voice: String): String {
    // Only the voice is lowercased; both parts are trimmed. So voice " Anna " with text "Hi "
    // hashes "anna::Hi", and text in another case gives another key.
    val key = "${voice.trim().lowercase()}::${text.trim()}"
    val bytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
    // Gives 64 lowercase hex characters, usable directly as a file name.
    return bytes.joinToString("") { "%02x".format(it) }
}

fun writeAudioCacheStreamToFileInternal(
    source: InputStream,
    totalBytes: Long,
    file: File,
    onDownloadProgress: ((AudioDownloadProgress) -> Unit)? = null,
): Boolean {
    // Creates the cache directory when it is missing.
    file.parentFile?.mkdirs()
    // Download into a temporary file first, then move it into place.
    val partFile = File(file.parentFile, "${file.name}.part")
    // A zero-progress event is sent before the first byte is read.
    onDownloadProgress?.invoke(AudioDownloadProgress(downloadedBytes = 0L, totalBytes = totalBytes))
    try {
        var copiedBytes = 0L
        source.use { input ->
            partFile.outputStream().use { output ->
                val buffer = ByteArray(8 * 1024)
                // Copies in 8 KiB chunks and reports the running total after each write.
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    copiedBytes += read
                    onDownloadProgress?.invoke(
                        AudioDownloadProgress(
                            downloadedBytes = copiedBytes,
                            totalBytes = totalBytes,
                        ),
                    )
                }
            }
        }
        // An empty stream leaves no file behind and counts as a failed download.
        if (copiedBytes <= 0L) {
            partFile.delete()
            return false
        }

        // Any old target is removed so the rename can take its name.
        if (file.exists()) file.delete()
        // When the rename fails, the data is copied over the target and the part file is then
        // removed.
        if (!partFile.renameTo(file)) {
            partFile.copyTo(file, overwrite = true)
            partFile.delete()
        }
        return file.length() > 0L
    } catch (e: Exception) {
        // The part file is removed on any error, and the exception is passed on to the caller.
        partFile.delete()
        throw e
    }
}

private const val AUDIO_CACHE_DIR_NAME = "audio_cache"
private const val AUDIO_CACHE_METADATA_FILE = "metadata.json"
private const val RECEIPT_STATUS_READ = "read"
/**
 * 100 × 1024 × 1024 = 104,857,600 bytes.
 */
private const val AUDIO_CACHE_MAX_SIZE_BYTES = 100L * 1024 * 1024
private const val AUDIO_CACHE_MAX_AGE_DAYS = 30L
