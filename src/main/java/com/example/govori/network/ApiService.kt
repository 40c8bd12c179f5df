/*
 * Declares the app's Retrofit contract with its backend, covering auth, the current user, word and
 * picture search, categories, groups, sets, cards, messenger conversations, speech-to-text, stats,
 * sync, crash reports, billing and device roster. Each member is a suspend function that Retrofit
 * turns into one HTTP call. The call returns the raw Response, so a non-2xx status arrives as a
 * value to inspect rather than as a thrown error. Paths are relative and resolve against the base
 * URL given to the Retrofit builder. Default argument values are filled in on the Kotlin side, so
 * Retrofit always receives a concrete value.
 */
package com.example.govori.network

import com.example.govori.api.dto.SentenceResponse
import com.example.govori.api.dto.UnsplashResponse
import com.example.govori.api.dto.WordsRequest
import com.example.govori.api.dto.YandexImageDto
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Without this annotation, Kotlin would emit parameter types such as Map<String, Any?> as
 * Map<String, ? extends Object>. Retrofit rejects wildcard parameter types when it builds the
 * service, so the two patch-map methods depend on it.
 */
@JvmSuppressWildcards
interface ApiService {
    /**
     * Register, login and guest session all answer with the same AuthResponse shape, so callers
     * can handle the three results alike.
     */
    @POST("api/v3/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    @POST("api/v3/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    @POST("api/v3/auth/guest")
    suspend fun createGuestSession(@Body request: GuestSessionRequest): Response<AuthResponse>

    @POST("api/v3/auth/logout")
    suspend fun logout(): Response<BasicResponse>

    @GET("api/me")
    suspend fun getCurrentUser(): Response<CurrentUserResponse>

    @POST("api/words")
    suspend fun generateWords(@Body request: WordsRequest): Response<SentenceResponse>

    /**
     * Retrofit drops a null query value, so a null groupId leaves group_id out of the URL. For
     * example, text=cat with page=2 requests api/photos?text=cat&page=2.
     */
    @GET("api/photos")
    suspend fun searchUnsplashPhotos(
        @Query("text") text: String,
        @Query("page") page: Int,
        @Query("group_id") groupId: Int? = null
    ): Response<UnsplashResponse>

    /**
     * A call with only a keyword sends lang=ru&page=1&limit=8.
     */
    @GET("api/arasaac/search")
    suspend fun searchArasaac(
        @Query("keyword") keyword: String,
        @Query("lang") lang: String = "ru",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 8
    ): Response<ArasaacSearchResponse>

    /**
     * This search answers with a bare JSON list of images, not a wrapper object as the Unsplash
     * search does.
     */
    @GET("api/photos/yandex")
    suspend fun searchYandexPhotos(
        @Query("text") text: String,
        @Query("page") page: Int,
        @Query("group_id") groupId: Int? = null
    ): Response<List<YandexImageDto>>

    @GET("api/v3/categories")
    suspend fun getCategories(): Response<CategoriesResponse>

    @POST("api/v3/categories")
    suspend fun createCategory(@Body request: CategoryUpsertRequest): Response<CategoryUpsertResponse>

    /**
     * Update is a POST to an /update subpath rather than a PUT, and it reuses the create request
     * body.
     */
    @POST("api/v3/categories/{id}/update")
    suspend fun updateCategory(@Path("id") id: Int, @Body request: CategoryUpsertRequest): Response<CategoryUpsertResponse>

    /**
     * No page index is sent, so pageSize (default 100) is the only paging control a caller has
     * here.
     */
    @GET("api/groups")
    suspend fun getServerGroups(
        @Query("user_id") userId: Int,
        @Query("page_size") pageSize: Int = 100
    ): Response<ServerGroupsResponse>

    @POST("api/groups")
    suspend fun createServerGroup(
        @Body request: CreateServerGroupRequest
    ): Response<CreateServerGroupResponse>

    /**
     * Response<Unit> discards the body, so the caller can judge the delete only by the status
     * code.
     */
    @POST("api/groups/{group_id}/delete")
    suspend fun deleteServerGroup(
        @Path("group_id") groupId: Int
    ): Response<Unit>

    @PUT("api/groups/{group_id}/sort")
    suspend fun updateGroupSort(
        @Path("group_id") groupId: Int,
        @Body request: GroupSortRequest
    ): Response<GroupSortResponse>

    @Multipart
    @POST("api/users/{user_id}/photo")
    suspend fun uploadUserPhoto(
        @Path("user_id") userId: Int,
        @Part photo: MultipartBody.Part
    ): Response<UserPhotoResponse>

    @GET("api/v3/sets")
    suspend fun getSets(): Response<SetsResponse>

    @POST("api/v3/sets")
    suspend fun createSet(@Body request: SetUpsertRequest): Response<SetUpsertResponse>

    /**
     * Unlike categories and cards, a set update is a POST straight to the set's id path, with no
     * /update suffix.
     */
    @POST("api/v3/sets/{id}")
    suspend fun updateSet(@Path("id") id: Int, @Body request: SetUpsertRequest): Response<SetUpsertResponse>

    /**
     * Link and unlink take the same body, so only the path decides which way the card-set relation
     * changes.
     */
    @POST("api/v3/set-cards/link")
    suspend fun linkSetCard(@Body request: SetCardLinkRequest): Response<BasicResponse>

    @POST("api/v3/set-cards/unlink")
    suspend fun unlinkSetCard(@Body request: SetCardLinkRequest): Response<BasicResponse>

    @POST("api/v2/audio")
    suspend fun synthesizeAudio(@Body request: AudioSynthesisRequest): Response<AudioSynthesisResponse>

    @POST("api/v3/groups/{group_id}/chat/cards")
    suspend fun createChatCard(
        @Path("group_id") groupId: Int,
        @Body body: ChatCardCreateRequest,
    ): Response<ChatCardCreateResponse>

    @POST("api/v3/groups/{group_id}/chat/dictation/cards")
    suspend fun dictationCards(
        @Path("group_id") groupId: Int,
        @Body body: DictationCardsRequest,
    ): Response<DictationCardsResponse>

    @GET("api/v3/groups/{group_id}/conversations")
    suspend fun getConversations(
        @Path("group_id") groupId: Int,
    ): Response<ConversationsResponse>

    @GET("api/v3/groups/{group_id}/messenger/settings")
    suspend fun getMessengerSettings(
        @Path("group_id") groupId: Int,
    ): Response<MessengerSettingsResponse>

    /**
     * The body is a loose map, so a caller can send only the settings it changes. Neither its keys
     * nor its value types are checked at compile time.
     */
    @PUT("api/v3/groups/{group_id}/messenger/settings")
    suspend fun updateMessengerSettings(
        @Path("group_id") groupId: Int,
        @Body patch: Map<String, Any?>,
    ): Response<MessengerSettingsResponse>

    @GET("api/v3/groups/{group_id}/messenger/participant-voices")
    suspend fun getParticipantVoices(
        @Path("group_id") groupId: Int,
    ): Response<ParticipantVoicesResponse>

    /**
     * The voice is addressed by both the group and the participant's profile id, and the body is a
     * partial map as in the settings update.
     */
    @PUT("api/v3/groups/{group_id}/messenger/participant-voices/{profile_id}")
    suspend fun updateParticipantVoice(
        @Path("group_id") groupId: Int,
        @Path("profile_id") profileId: Int,
        @Body patch: Map<String, Any?>,
    ): Response<ParticipantVoiceResponse>

    @POST("api/v3/groups/{group_id}/messenger/virtual-companion")
    suspend fun ensureVirtualCompanion(
        @Path("group_id") groupId: Int,
    ): Response<VirtualCompanionResponse>

    @POST("api/v3/groups/{group_id}/chat/typing")
    suspend fun postChatTyping(
        @Path("group_id") groupId: Int,
        @Body body: ChatTypingRequest,
    ): Response<Unit>

    /**
     * There is no offset or cursor parameter, so one call returns at most limit messages (500 by
     * default).
     */
    @GET("api/v3/groups/{group_id}/conversations/{conversation_id}/messages")
    suspend fun getConversationMessages(
        @Path("group_id") groupId: Int,
        @Path("conversation_id") conversationId: Int,
        @Query("limit") limit: Int = 500,
    ): Response<ConversationMessagesResponse>

    /**
     * Both headers are non-null strings and are sent on every call, so numeric profile or client
     * ids must be converted to text first.
     */
    @DELETE("api/v3/groups/{group_id}/conversations/{conversation_id}/messages/{history_id}")
    suspend fun deleteConversationMessage(
        @Path("group_id") groupId: Int,
        @Path("conversation_id") conversationId: Int,
        @Path("history_id") historyId: Int,
        @Header("X-Acting-Profile-Id") actingProfileId: String,
        @Header("X-Client-Id") clientId: String,
    ): Response<DialogueMessageDeletedResponse>

    /**
     * This uses the same path and the same two headers as the delete, plus a patch body.
     */
    @PATCH("api/v3/groups/{group_id}/conversations/{conversation_id}/messages/{history_id}")
    suspend fun updateConversationMessage(
        @Path("group_id") groupId: Int,
        @Path("conversation_id") conversationId: Int,
        @Path("history_id") historyId: Int,
        @Header("X-Acting-Profile-Id") actingProfileId: String,
        @Header("X-Client-Id") clientId: String,
        @Body body: DialogueMessagePatchRequest,
    ): Response<DialogueMessageResponse>

    @POST("api/v3/groups/{group_id}/conversations/{conversation_id}/receipts")
    suspend fun postConversationReceipts(
        @Path("group_id") groupId: Int,
        @Path("conversation_id") conversationId: Int,
        @Body request: ConversationReceiptsRequest,
    ): Response<ConversationReceiptsResponse>

    @Multipart
    @POST("api/v3/ai/speech-to-text")
    suspend fun speechToText(
        @Part audio: MultipartBody.Part
    ): Response<SpeechToTextResponse>

    /**
     * A null groupId omits the parameter, so the call requests stats without a group filter.
     */
    @GET("api/v3/user/stats")
    suspend fun getUserStats(@Query("group_id") groupId: Int? = null): Response<StatsResponse>

    /**
     * The scope is free text that the server interprets; nothing here restricts its values.
     */
    @GET("api/v3/sync/data")
    suspend fun syncData(
        @Query("group_id") groupId: Int,
        @Query("scope") scope: String
    ): Response<SyncDataResponse>

    @POST("api/v3/sync/pull")
    suspend fun syncPull(
        @Body request: SyncPullRequest
    ): Response<SyncPullResponse>

    @POST("api/v3/sync/push")
    suspend fun syncPush(
        @Body request: SyncPushRequest
    ): Response<SyncPushResponse>

    @POST("api/v3/sync/full-upload")
    suspend fun syncFullUpload(
        @Body request: FullSyncUploadRequest
    ): Response<FullSyncUploadResponse>

    @POST("api/v3/crash-reports")
    suspend fun sendCrashReports(@Body request: CrashReportsRequest): Response<CrashReportsResponse>

    /**
     * Every named text field is a RequestBody and is always sent, so numbers and lists such as
     * set_ids must be wrapped as text parts by the caller. The three file parts are nullable, and
     * Retrofit skips a null part, so only the supplied files are uploaded.
     */
    @Multipart
    @POST("api/v3/cards/{id}/update")
    @Suppress("LongParameterList")
    suspend fun updateCard(
        @Path("id") id: Int,
        @Part("name") name: RequestBody,
        @Part("group_id") groupId: RequestBody,
        @Part("category_id") categoryId: RequestBody,
        @Part("sort_order") sortOrder: RequestBody,
        @Part("boost") boost: RequestBody,
        @Part("used_counter") usedCounter: RequestBody,
        @Part("used_at") usedAt: RequestBody,
        @Part("set_ids") setIds: RequestBody,
        @Part("image_url") imageUrl: RequestBody,
        @Part("thumb_url") thumbUrl: RequestBody,
        @Part("event_link") eventLink: RequestBody,
        @Part("bg") bg: RequestBody,
        @Part("bg_class") bgClass: RequestBody,
        @Part("text_color") textColor: RequestBody,
        @Part("text_class") textClass: RequestBody,
        @Part("border") border: RequestBody,
        @Part original_image: MultipartBody.Part?,
        @Part thumb_image: MultipartBody.Part?,
        @Part audio_file: MultipartBody.Part?,
    ): Response<CardUpsertResponse>

    @GET("api/v3/cards")
    suspend fun getCards(): Response<CardsResponse>

    /**
     * Creation sends a subset of the update fields. It has no event link, styling fields or audio
     * file, but it accepts the same two optional image parts.
     */
    @Multipart
    @POST("api/v3/cards")
    @Suppress("LongParameterList")
    suspend fun createCard(
        @Part("name") name: RequestBody,
        @Part("group_id") groupId: RequestBody,
        @Part("category_id") categoryId: RequestBody,
        @Part("sort_order") sortOrder: RequestBody,
        @Part("boost") boost: RequestBody,
        @Part("used_counter") usedCounter: RequestBody,
        @Part("used_at") usedAt: RequestBody,
        @Part("set_ids") setIds: RequestBody,
        @Part("image_url") imageUrl: RequestBody,
        @Part("thumb_url") thumbUrl: RequestBody,
        @Part original_image: MultipartBody.Part?,
        @Part thumb_image: MultipartBody.Part?,
    ): Response<CardUpsertResponse>

    @GET("api/v3/billing/user")
    suspend fun getUserBillingStatus(): Response<UserBillingStatusResponse>

    @GET("api/v3/billing/config")
    suspend fun getBillingConfig(): Response<BillingConfigResponse>

    /**
     * A call without an argument asks for the latest 50 events at most.
     */
    @GET("api/v3/billing/user/events")
    suspend fun getUserBillingEvents(
        @Query("limit") limit: Int = 50,
    ): Response<UserBillingEventsResponse>

    @POST("api/v3/billing/user/credit-local-tokens")
    suspend fun creditUserLocalTokens(
        @Body request: CreditLocalTokensRequest,
    ): Response<CreditLocalTokensResponse>

    /**
     * Group crediting reuses the user crediting request and response types; only the path adds the
     * group id.
     */
    @POST("api/v3/groups/{group_id}/billing/credit-local-tokens")
    suspend fun creditGroupLocalTokens(
        @Path("group_id") groupId: Int,
        @Body request: CreditLocalTokensRequest,
    ): Response<CreditLocalTokensResponse>

    /**
     * Group billing status answers with the same type as the user billing status.
     */
    @GET("api/v3/groups/{group_id}/billing")
    suspend fun getGroupBillingStatus(
        @Path("group_id") groupId: Int,
    ): Response<UserBillingStatusResponse>

    @POST("api/v3/device/roster")
    suspend fun reportDeviceRoster(
        @Body request: DeviceRosterRequest,
    ): Response<DeviceRosterResponse>
}
