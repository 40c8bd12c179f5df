/*
 * Keeps the app's settings and session state in one private SharedPreferences file and exposes
 * them as typed properties. Keys built by groupKey end in "@g" plus the active group id, so each
 * group keeps its own copy of those values; the other keys are shared by all groups. Three
 * StateFlows publish the active group id, the active set id and an ActiveWorkspace built from the
 * group id, the sync mode and the exchange group id. The setters that change those inputs
 * republish the flows, and they update the group flow before the set-id flow because the set-id
 * key depends on it. Login, logout and server-workspace methods rewrite several keys in one edit
 * and then republish the workspace.
 */
package com.example.govori.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.example.govori.BuildConfig
import com.example.govori.data.GroupIds
import com.example.govori.messenger.MessengerMode
import com.example.govori.messenger.MessengerSettings
import com.example.govori.messenger.OwnMessageTapBehavior
import com.example.govori.messenger.QuickReplyBehavior
import com.example.govori.network.SyncServer
import com.example.govori.sync.ActiveWorkspace
import com.example.govori.sync.CachedServerWorkspace
import com.example.govori.sync.CachedServerWorkspaceCodec
import com.example.govori.sync.WorkspaceSyncMode
import com.example.govori.ui.screens.BackButtonType
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.ui.screens.SelectedCardsDisplayPosition
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility
import com.example.govori.ui.theme.ThemeMode
import java.util.UUID
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reads and writes go straight to SharedPreferences on every access, so a value that another
 * instance writes is seen on the next read. The three flows, however, are held per instance.
 */
class PrefsManager(context: Context) {
    companion object {
        /**
         * Name of the private SharedPreferences file; clearAll wipes the whole file.
         */
        const val PREFS_NAME = "govori_prefs"

        private const val KEY_ACTIVE_GROUP_ID = "active_group_id"
        private const val KEY_ACTIVE_SET_ID = "active_set_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_GROUP_ID = "group_id"
        private const val KEY_CARD_CLICK_BEHAVIOR = "card_click_behavior"

        private const val KEY_MESSENGER_MODE = "messenger_mode"
        private const val KEY_MESSENGER_GROUP_CONVERSATION = "messenger_group_conversation_enabled"
        private const val KEY_MESSENGER_SINGLE_DEVICE = "messenger_single_device_dialogue_enabled"
        private const val KEY_MESSENGER_QUICK_REPLY = "messenger_quick_reply_behavior"
        private const val KEY_MESSENGER_OWN_MESSAGE_TAP = "messenger_own_message_tap_behavior"
        private const val KEY_MESSENGER_INPUT_CARDS = "messenger_user_input_cards"
        private const val KEY_MESSENGER_INPUT_TEXT = "messenger_user_input_text"
        private const val KEY_MESSENGER_INPUT_AUDIO = "messenger_user_input_audio"
        private const val KEY_MESSENGER_PARTICIPANTS = "messenger_participants_cache"

        private const val KEY_SHOW_CATEGORIES_ON_MAIN_SCREEN = "show_categories_on_main_screen"
        
        private const val KEY_SHOW_DISABLED_CARDS = "show_disabled_cards" 

        private const val KEY_CARDS_SCROLL_BY_SCREEN = "cards_scroll_by_screen"
        private const val KEY_REMOVE_CARD_ON_SECOND_CLICK = "remove_card_on_second_click"
        private const val KEY_CLOSE_CATEGORY_ON_CARD_SELECTION = "close_category_on_card_selection"
        private const val KEY_CLEAR_SELECTED_CARDS_ON_PLAY = "clear_selected_cards_on_play"
        private const val KEY_CARD_WIDTH = "card_width"
        private const val KEY_CATEGORY_WIDTH = "category_width"
        private const val KEY_CARD_SPACING_H = "card_spacing_h"
        private const val KEY_CARD_SPACING_V = "card_spacing_v"
        private const val KEY_CATEGORY_SPACING_H = "category_spacing_h"
        private const val KEY_CATEGORY_SPACING_V = "category_spacing_v"
        private const val KEY_SELECTED_PANEL_SCALE_PHONE = "selected_panel_scale_phone"
        private const val KEY_SELECTED_PANEL_SCALE_TABLET = "selected_panel_scale_tablet"
        private const val KEY_SELECTED_CARDS_SIZE = "selected_cards_size" 
        
        private const val KEY_PATTERN_LOCK = "pattern_lock"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_CARD_SORT_METHOD = "card_sort_method"
        private const val KEY_USE_AI_PHRASE_GENERATION = "use_ai_phrase_generation"
        private const val KEY_CARDS_VOICE_PROVIDER = "cards_voice_provider"
        private const val KEY_CARDS_BROWSER_VOICE = "cards_browser_voice"
        private const val KEY_CARDS_YANDEX_VOICE = "cards_voice"
        private const val KEY_COMMUNICATOR_TG_ENABLED = "communicator_tg_enabled"
        private const val KEY_COMMUNICATOR_TG_BOT_TOKEN = "communicator_tg_bot_token"
        private const val KEY_COMMUNICATOR_TG_CHAT_IDS = "communicator_tg_chat_ids"
        private const val KEY_REQUIRE_PATTERN_FOR_ADMIN = "require_pattern_for_admin"
        private const val KEY_SHOW_STATUS_BAR = "show_status_bar"
        private const val KEY_SHOW_NAVIGATION_BAR = "show_navigation_bar"
        private const val KEY_SHOW_CATEGORY_NAVIGATION_PANEL = "show_category_navigation_panel"
        private const val KEY_SHOW_UNAVAILABLE_CARDS_IN_SET = "show_unavailable_cards_in_set"
        private const val KEY_BACK_BUTTON_TYPE = "back_button_type"
        private const val KEY_SELECTED_CARDS_POSITION = "selected_cards_position"
        private const val KEY_SELECTED_CARDS_VISIBILITY = "selected_cards_visibility"
        private const val KEY_LAST_SYNC_TIMESTAMP = "last_sync_timestamp"
        private const val KEY_LAST_SERVER_USER_ID = "last_server_user_id"
        private const val KEY_WORKSPACE_SYNC_MODE = "workspace_sync_mode"
        private const val KEY_SERVER_WORKSPACE_USER_ID = "server_workspace_user_id"
        private const val KEY_SERVER_WORKSPACE_GROUP_ID = "server_workspace_group_id"
        private const val KEY_CACHED_SERVER_WORKSPACES = "cached_server_workspaces"
        private const val KEY_PENDING_FULL_UPLOAD_ID = "pending_full_upload_id"
        private const val KEY_PENDING_FULL_UPLOAD_SCOPE = "pending_full_upload_scope"
        private const val KEY_PENDING_FULL_UPLOAD_MEDIA_DONE = "pending_full_upload_media_done"
        private const val KEY_SNAPSHOT_MEDIA_FAILURES = "snapshot_media_failures"
        private const val KEY_CONFIG_SYNC_VERSION = "config_sync_version"
        private const val KEY_GUEST_USER_ID = "guest_user_id"
        private const val KEY_GUEST_GROUP_ID = "guest_group_id"
        
        private const val KEY_LAST_ISSUED_LOCAL_GROUP_ID = "last_issued_local_group_id"

        // Незавершённая миграция серверной группы (очищается в clearPendingServerGroupMigration).
        private const val KEY_PENDING_SERVER_GROUP_MIGRATION_KEY = "pending_server_group_migration_key"
        private const val KEY_PENDING_SERVER_GROUP_MIGRATION_SCOPE = "pending_server_group_migration_scope"
        
        // Устаревшие связи локальных и серверных групп (удаляются в dropLegacyServerGroupLinks).
        private const val KEY_LINKED_LOCAL_SERVER_GROUP_ID = "linked_local_server_groups_v2"
        
        // Кэши биллинга в виде JSON-строк.
        private const val KEY_BILLING_CONFIG_CACHE_JSON = "billing_config_cache_json"
        private const val KEY_USER_BILLING_STATUS_CACHE_JSON = "user_billing_status_cache_json"
        private const val KEY_GROUP_BILLING_STATUS_CACHE_JSON = "group_billing_status_cache_json"
        private const val KEY_GROUP_BILLING_STATUS_CACHE_GROUP_ID = "group_billing_status_cache_group_id"
        private const val KEY_USER_BILLING_EVENTS_CACHE_JSON = "user_billing_events_cache_json"

        // Локальный баланс токенов биллинга; отрицательное значение не хранится.
        private const val KEY_LOCAL_BILLING_TOKEN_BALANCE = "local_billing_token_balance"
        private const val KEY_GUEST_INSTALLATION_ID = "guest_installation_id"
                
        // Параметры эффекта жетонов (настраиваемые пользователем)
        private const val KEY_JETTONS_COLOR = "jettons_color"
        private const val KEY_JETTONS_WIDTH = "jettons_width"
        private const val KEY_JETTONS_MARGIN = "jettons_margin"
        private const val KEY_JETTONS_COUNT = "jettons_count"
        private const val KEY_JETTONS_TIMEOUT = "jettons_timeout"
        private const val KEY_JETTONS_PRIZE_SET_ID = "jettons_prize_set_id"
        // Идентификаторы карточек-триггеров жетонов
        private const val KEY_JETTONS_TRIGGER_CARD_IDS = "jettons_trigger_card_ids"
        private const val KEY_REALTIME_CLIENT_ID = "realtime_client_id"
        
        private const val KEY_DEMO_SEED_GROUP_ID = "demo_seed_group_id"
        private const val KEY_DEMO_SEED_CARDS = "demo_seed_cards"
        private const val KEY_DEMO_SEED_MAX_CARD_ID = "demo_seed_max_card_id"

        private const val KEY_SERVER_SYNC_AUTH_BLOCKED_CODE = "server_sync_auth_blocked_code"
        private const val KEY_SERVER_SYNC_AUTH_BLOCKED_SCOPE = "server_sync_auth_blocked_scope"

        // Предпочитаемые браузерные голоса в порядке приоритета. Пустой список удаляет ключ.
        const val KEY_PREFERRED_BROWSER_VOICES = "preferred_browser_voices"
                /**
                 * Width used on tablets for cards and categories when no width is stored; phones
                 * compute one instead.
                 */
                const val DEFAULT_ITEM_WIDTH_DP = 150f 
        private const val DEFAULT_SELECTED_SIZE_PHONE_DP = 80f
        private const val DEFAULT_SELECTED_SIZE_TABLET_DP = 100f
        const val DEFAULT_SPACING_DP = 8f

        /**
         * Отладочные переопределения. Доступны только в debug-сборке;
         * в релизной сеттеры бросают исключение, а геттеры возвращают null/false.
         */
        private var debugDictationText: String? = null
        /**
         * These fields live in the companion object, so they are shared by every PrefsManager in
         * the process and are not persisted. A restart resets them to null or false.
         */
        @Volatile private var debugForegroundPollingDisabled = false
        @Volatile private var debugRealtimeDisabled = false
        @Volatile private var debugSyncServerBaseUrlOverride: String? = null

        /**
         * In a release build error() throws IllegalStateException before anything is stored.
         */
        fun setDebugSyncServerBaseUrlOverride(baseUrl: String?) {
                if (!BuildConfig.DEBUG) error("Sync server override is available only in debug builds")
                // A blank or whitespace-only string is stored as null, so "  " has the same effect
                // as passing null.
                val normalized = baseUrl?.ifBlank { null }
                debugSyncServerBaseUrlOverride = normalized
        }

        fun setDebugForegroundPollingDisabled(disabled: Boolean) {
                if (!BuildConfig.DEBUG) error("Polling override is available only in debug builds")
                debugForegroundPollingDisabled = disabled
        }

        fun setDebugRealtimeDisabled(disabled: Boolean) {
                if (!BuildConfig.DEBUG) error("Realtime override is available only in debug builds")
                debugRealtimeDisabled = disabled
        }

        /**
         * The property is false in a release build whatever the field holds, because
         * BuildConfig.DEBUG is checked first.
         */
        val isForegroundPollingDisabled: Boolean
                get() = BuildConfig.DEBUG && debugForegroundPollingDisabled

        val isRealtimeDisabled: Boolean
                get() = BuildConfig.DEBUG && debugRealtimeDisabled

        /**
         * Like the other debug setters, this throws in a release build. Null clears the text.
         */
        fun setDebugDictationText(text: String?) {
                if (!BuildConfig.DEBUG) error("Dictation override is available only in debug builds")
                debugDictationText = text
        }

        /**
         * Returns null in a release build even if a value was somehow set.
         */
        fun getDebugRecognizedText(): String? = if (BuildConfig.DEBUG) debugDictationText else null
    }
    
    /**
     * MODE_PRIVATE limits the file to this app's user id.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The shorter screen side is read once at construction, so a phone at 411x891 dp gives 411 in
     * either orientation. A later configuration change is not picked up by this instance.
     */
    private val portraitWidthDp = context.resources.configuration.let { minOf(it.screenWidthDp, it.screenHeightDp) }.toFloat()
    /**
     * A smallest width of 600 dp or more counts as a tablet. This switches the default item and
     * selected-card sizes to fixed constants.
     */
    private val isTabletScreen = context.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Initialization order matters here. readActiveWorkspace and readActiveSetId both read
     * _activeGroupIdFlow.value, through the constructor and through groupKey, so this flow must be
     * created before the two flows below. A missing key gives -1.
     */
    private val _activeGroupIdFlow = kotlinx.coroutines.flow.MutableStateFlow(prefs.getInt(KEY_ACTIVE_GROUP_ID, -1))
    /**
     * The initial workspace reads workspaceSyncMode and groupId from prefs, which are already set
     * up above.
     */
    private val _activeWorkspaceFlow = kotlinx.coroutines.flow.MutableStateFlow(readActiveWorkspace())
    /**
     * The initial set id is read under the key of the group loaded just above, for example
     * "active_set_id@g5".
     */
    private val _activeSetIdFlow = kotlinx.coroutines.flow.MutableStateFlow(readActiveSetId())
    val activeSetIdFlow = _activeSetIdFlow.asStateFlow()

    val activeWorkspaceFlow = _activeWorkspaceFlow.asStateFlow()

    val activeWorkspace: ActiveWorkspace
        get() = _activeWorkspaceFlow.value

    // Ревизия применённой конфигурации активной группы; увеличивается в notifyGroupConfigApplied().
    private val _groupConfigRevisionFlow = kotlinx.coroutines.flow.MutableStateFlow(0)
    /**
     * Collectors can react to each notifyGroupConfigApplied call, because each call changes the
     * value.
     */
    val groupConfigRevisionFlow = _groupConfigRevisionFlow.asStateFlow()

    val activeGroupIdFlow = _activeGroupIdFlow.asStateFlow()

    /**
     * Re-reads the set id under the current group key. Callers must update _activeGroupIdFlow
     * first, or the old group's set id is published.
     */
    private fun publishActiveSetId() {
        _activeSetIdFlow.value = readActiveSetId()
    }

    private fun readActiveSetId(): Int? {
        // groupKey appends "@g" and the active group id: with group 5 this reads
        // "active_set_id@g5", and with no group it reads "active_set_id@g-1". The value -1 stands
        // for no set and becomes null.
        val setId = prefs.getInt(groupKey(KEY_ACTIVE_SET_ID), -1)
        return if (setId == -1) null else setId
    }

    /**
     * exchangeGroupId is the account's stored groupId, which is separate from the group currently
     * shown (groupId above comes from _activeGroupIdFlow).
     */
    private fun readActiveWorkspace(): ActiveWorkspace {
        return ActiveWorkspace(
            groupId = _activeGroupIdFlow.value,
            syncMode = workspaceSyncMode,
            exchangeGroupId = groupId
        )
    }

    /**
     * Each change to the active group, the sync mode or groupId has to go through here. Otherwise
     * activeWorkspaceFlow keeps stale values.
     */
    private fun publishActiveWorkspace() {
        _activeWorkspaceFlow.value = readActiveWorkspace()
    }

    

    // === Настройки (ключи с groupKey привязаны к активной группе) ===

    private fun groupKey(key: String): String = "${key}@g${_activeGroupIdFlow.value}"

    /** Уведомляет подписчиков о том, что конфигурация активной группы применена. */
    fun notifyGroupConfigApplied() {
        // A StateFlow emits only when the value changes, so incrementing ensures every call
        // reaches collectors, even if the same config is applied twice.
        _groupConfigRevisionFlow.value = _groupConfigRevisionFlow.value + 1
    }

    /**
     * Scoped to the active group. PLAY_AUDIO is returned when nothing is stored for it.
     */
    var cardClickBehavior: CardClickBehavior
        get() {
            val name = prefs.getString(groupKey(KEY_CARD_CLICK_BEHAVIOR), CardClickBehavior.PLAY_AUDIO.name)
            // valueOf throws IllegalArgumentException if the stored name is not a constant of
            // CardClickBehavior. The default makes the !! safe from null only.
            return CardClickBehavior.valueOf(name!!)
        }
        set(value) {
            prefs.edit { putString(groupKey(KEY_CARD_CLICK_BEHAVIOR), value.name) }
        }

    /**
     * Global setting, not scoped to a group. The same valueOf rule applies to stored names.
     */
    var selectedCardsPosition: SelectedCardsDisplayPosition
        get() {
            val name = prefs.getString(KEY_SELECTED_CARDS_POSITION, SelectedCardsDisplayPosition.ABOVE_GRID.name)
            return SelectedCardsDisplayPosition.valueOf(name!!)
        }
        set(value) {
            prefs.edit { putString(KEY_SELECTED_CARDS_POSITION, value.name) }
        }

    var selectedCardsVisibility: SelectedCardsDisplayVisibility
        get() {
            val name = prefs.getString(KEY_SELECTED_CARDS_VISIBILITY, SelectedCardsDisplayVisibility.ALWAYS.name)
            return SelectedCardsDisplayVisibility.valueOf(name!!)
        }
        set(value) {
            prefs.edit { putString(KEY_SELECTED_CARDS_VISIBILITY, value.name) }
        }
    
    /**
     * Per-group flag, on by default.
     */
    var showCategoriesOnMain: Boolean
        get() = prefs.getBoolean(groupKey(KEY_SHOW_CATEGORIES_ON_MAIN_SCREEN), true)
        set(value) = prefs.edit { putBoolean(groupKey(KEY_SHOW_CATEGORIES_ON_MAIN_SCREEN), value) }

    // --- Настройки мессенджера ---
    // Значения по умолчанию зависят от того, локальная ли активная группа;
    // сохранённые значения имеют приоритет.
    var messengerSettings: MessengerSettings
        get() {
            // Each field falls back to its own default only when its key is absent. A group that
            // never saved messenger settings follows the local or non-local defaults as
            // activeGroupId changes.
            val defaults = MessengerSettings.defaultsFor(GroupIds.isLocal(activeGroupId))
            return MessengerSettings(
                mode = MessengerMode.fromWire(
                    prefs.getString(groupKey(KEY_MESSENGER_MODE), null) ?: defaults.mode.wire,
                ),
                groupConversationEnabled = prefs.getBoolean(
                    groupKey(KEY_MESSENGER_GROUP_CONVERSATION),
                    defaults.groupConversationEnabled,
                ),
                singleDeviceDialogueEnabled = prefs.getBoolean(
                    groupKey(KEY_MESSENGER_SINGLE_DEVICE),
                    defaults.singleDeviceDialogueEnabled,
                ),
                quickReplyBehavior = QuickReplyBehavior.fromWire(
                    prefs.getString(groupKey(KEY_MESSENGER_QUICK_REPLY), null)
                        ?: defaults.quickReplyBehavior.wire,
                ),
                ownMessageTapBehavior = OwnMessageTapBehavior.fromWire(
                    prefs.getString(groupKey(KEY_MESSENGER_OWN_MESSAGE_TAP), null)
                        ?: defaults.ownMessageTapBehavior.wire,
                ),
                userInputCards = prefs.getBoolean(
                    groupKey(KEY_MESSENGER_INPUT_CARDS),
                    defaults.userInputCards,
                ),
                userInputText = prefs.getBoolean(
                    groupKey(KEY_MESSENGER_INPUT_TEXT),
                    defaults.userInputText,
                ),
                userInputAudio = prefs.getBoolean(
                    groupKey(KEY_MESSENGER_INPUT_AUDIO),
                    defaults.userInputAudio,
                ),
            )
        }
        set(value) {
            // All eight fields are written in one edit, so after the first save none of them falls
            // back to defaults any more.
            prefs.edit {
                putString(groupKey(KEY_MESSENGER_MODE), value.mode.wire)
                putBoolean(groupKey(KEY_MESSENGER_GROUP_CONVERSATION), value.groupConversationEnabled)
                putBoolean(groupKey(KEY_MESSENGER_SINGLE_DEVICE), value.singleDeviceDialogueEnabled)
                putString(groupKey(KEY_MESSENGER_QUICK_REPLY), value.quickReplyBehavior.wire)
                putString(groupKey(KEY_MESSENGER_OWN_MESSAGE_TAP), value.ownMessageTapBehavior.wire)
                putBoolean(groupKey(KEY_MESSENGER_INPUT_CARDS), value.userInputCards)
                putBoolean(groupKey(KEY_MESSENGER_INPUT_TEXT), value.userInputText)
                putBoolean(groupKey(KEY_MESSENGER_INPUT_AUDIO), value.userInputAudio)
            }
        }

    /** Кэш участников мессенджера для указанной группы (JSON). */
    fun readMessengerParticipantsCache(groupId: Int): String? =
        prefs.getString("${KEY_MESSENGER_PARTICIPANTS}@g${groupId}", null)

    fun writeMessengerParticipantsCache(groupId: Int, json: String) {
        prefs.edit { putString("${KEY_MESSENGER_PARTICIPANTS}@g${groupId}", json) }
    }
    
    /**
     * Per-group flag, on by default.
     */
    var showDisabledCards: Boolean
        get() = prefs.getBoolean(groupKey(KEY_SHOW_DISABLED_CARDS), true)
        set(value) = prefs.edit { putBoolean(groupKey(KEY_SHOW_DISABLED_CARDS), value) }
    
    /**
     * Per-group flag, off by default.
     */
    var cardsScrollByScreen: Boolean
        get() = prefs.getBoolean(groupKey(KEY_CARDS_SCROLL_BY_SCREEN), false)
        set(value) = prefs.edit { putBoolean(groupKey(KEY_CARDS_SCROLL_BY_SCREEN), value) }
        
    /**
     * This one is global; no groupKey is applied.
     */
    var removeCardOnSecondClick: Boolean
        get() = prefs.getBoolean(KEY_REMOVE_CARD_ON_SECOND_CLICK, true)
        set(value) = prefs.edit { putBoolean(KEY_REMOVE_CARD_ON_SECOND_CLICK, value) }
        
    var closeCategoryOnCardSelection: Boolean
        get() = prefs.getBoolean(groupKey(KEY_CLOSE_CATEGORY_ON_CARD_SELECTION), true)
        set(value) = prefs.edit { putBoolean(groupKey(KEY_CLOSE_CATEGORY_ON_CARD_SELECTION), value) }

    var clearSelectedCardsOnPlay: Boolean
        get() = prefs.getBoolean(groupKey(KEY_CLEAR_SELECTED_CARDS_ON_PLAY), true)
        set(value) = prefs.edit { putBoolean(groupKey(KEY_CLEAR_SELECTED_CARDS_ON_PLAY), value) }
        
    /**
     * The default is computed on each read while nothing is stored. On a phone it can change when
     * cardSpacingH changes.
     */
    var cardWidthDp: Float
        get() = prefs.getFloat(groupKey(KEY_CARD_WIDTH), defaultItemWidthDp())
        set(value) = prefs.edit { putFloat(groupKey(KEY_CARD_WIDTH), value) }
        
    var categoryWidthDp: Float
        get() = prefs.getFloat(groupKey(KEY_CATEGORY_WIDTH), defaultItemWidthDp())
        set(value) = prefs.edit { putFloat(groupKey(KEY_CATEGORY_WIDTH), value) }

    /**
     * Tablets get a fixed 150 dp. Phones derive the width from the portrait width and the group's
     * horizontal card spacing through CommunicatorGeometry.
     */
    private fun defaultItemWidthDp(): Float =
        if (isTabletScreen) DEFAULT_ITEM_WIDTH_DP else CommunicatorGeometry.defaultItemSizeDp(portraitWidthDp, cardSpacingH)

    /**
     * Tablets get 100 dp. Phones derive the size from the portrait width alone.
     */
    private fun defaultSelectedSizeDp(): Float =
        if (isTabletScreen) DEFAULT_SELECTED_SIZE_TABLET_DP else CommunicatorGeometry.defaultSelectedSizeDp(portraitWidthDp)
        
    /**
     * Per-group spacing. Each of the four spacing values defaults to 8 dp independently.
     */
    var cardSpacingH: Float
        get() = prefs.getFloat(groupKey(KEY_CARD_SPACING_H), DEFAULT_SPACING_DP)
        set(value) = prefs.edit { putFloat(groupKey(KEY_CARD_SPACING_H), value) }
        
    var cardSpacingV: Float
        get() = prefs.getFloat(groupKey(KEY_CARD_SPACING_V), DEFAULT_SPACING_DP)
        set(value) = prefs.edit { putFloat(groupKey(KEY_CARD_SPACING_V), value) }
        
    var categorySpacingH: Float
        get() = prefs.getFloat(groupKey(KEY_CATEGORY_SPACING_H), DEFAULT_SPACING_DP)
        set(value) = prefs.edit { putFloat(groupKey(KEY_CATEGORY_SPACING_H), value) }
        
    var categorySpacingV: Float
        get() = prefs.getFloat(groupKey(KEY_CATEGORY_SPACING_V), DEFAULT_SPACING_DP)
        set(value) = prefs.edit { putFloat(groupKey(KEY_CATEGORY_SPACING_V), value) }
        
    /**
     * The result is always clamped to 50..150 dp, whether it comes from the stored size or from
     * the computed default.
     */
    var selectedCardsSizeDp: Float
        get() {
            // Сохранённый абсолютный размер имеет приоритет.
            if (prefs.contains(groupKey(KEY_SELECTED_CARDS_SIZE))) {
                // A stored 200 reads back as 150, and a stored 30 reads back as 50. The 80 default
                // is not reached, because contains was checked first.
                return prefs.getFloat(groupKey(KEY_SELECTED_CARDS_SIZE), 80f).coerceIn(50f, 150f)
            }
            // Размера нет - размер по умолчанию с прежним множителем панели (по умолчанию 1.0).
            val multiplier = prefs.getFloat(
                groupKey(KEY_SELECTED_PANEL_SCALE_PHONE),
                1.0f,
            )
            // Worked example: on a tablet with a stored multiplier of 1.2, 100 * 1.2 gives 120 dp,
            // while a multiplier of 2.0 gives 200, which is clamped to 150.
            return (defaultSelectedSizeDp() * multiplier).coerceIn(50f, 150f)
        }
        set(value) = prefs.edit { putFloat(groupKey(KEY_SELECTED_CARDS_SIZE), value.coerceIn(50f, 150f)) }

    /**
     * The scale is derived from the absolute size against an 80 dp base: 120 dp reads as 1.5, and
     * setting 1.25 stores 100 dp. Both scale properties share the one stored size.
     */
    var selectedPanelScalePhone: Float
        get() = selectedCardsSizeDp / DEFAULT_SELECTED_SIZE_PHONE_DP
        set(value) { selectedCardsSizeDp = value * DEFAULT_SELECTED_SIZE_PHONE_DP }
        
    /**
     * The same size measured against a 100 dp base, so 120 dp reads as 1.2 here while it reads as
     * 1.5 through the phone scale.
     */
    var selectedPanelScaleTablet: Float
        get() = selectedCardsSizeDp / DEFAULT_SELECTED_SIZE_TABLET_DP
        set(value) { selectedCardsSizeDp = value * DEFAULT_SELECTED_SIZE_TABLET_DP }

    var patternLock: List<Int>
        get() {
            val str = prefs.getString(groupKey(KEY_PATTERN_LOCK), "3,4,5")
            // Stored as comma-separated digits; the default "3,4,5" parses to [3, 4, 5], and the
            // empty string a reset stores to []. A non-numeric part throws here.
            return str!!.split(",").filter { it.isNotEmpty() }.map { it.toInt() }
        }
        set(value) = prefs.edit { putString(groupKey(KEY_PATTERN_LOCK), value.joinToString(",")) }

    /**
     * A value under the global key wins. Because the setter writes only that key, any per-group
     * value is ignored after the first save.
     */
    var themeMode: ThemeMode
        get() {
            // Совместимость с прежней раскладкой: раньше тема хранилась с привязкой к группе.
            val name = prefs.getString(KEY_THEME_MODE, null)
                ?: prefs.getString(groupKey(KEY_THEME_MODE), null)
                ?: ThemeMode.SYSTEM.name
            // Unlike the other enum settings, an unknown stored name falls back to SYSTEM instead
            // of throwing.
            return try { ThemeMode.valueOf(name) } catch (_: Exception) { ThemeMode.SYSTEM }
        }
        // Глобальная настройка, не привязана к группе.
        set(value) = prefs.edit { putString(KEY_THEME_MODE, value.name) }

    /**
     * Per-group sort method, CUSTOM_ORDER by default. An unknown stored name makes valueOf throw.
     */
    var cardSortMethod: CardSortMethod
        get() {
            val name = prefs.getString(groupKey(KEY_CARD_SORT_METHOD), CardSortMethod.CUSTOM_ORDER.name)
            return CardSortMethod.valueOf(name!!)
        }
        set(value) = prefs.edit { putString(groupKey(KEY_CARD_SORT_METHOD), value.name) }
        
    /**
     * Per-group flag, off by default.
     */
    var requirePatternForAdmin: Boolean
        get() = prefs.getBoolean(groupKey(KEY_REQUIRE_PATTERN_FOR_ADMIN), false)
        set(value) = prefs.edit { putBoolean(groupKey(KEY_REQUIRE_PATTERN_FOR_ADMIN), value) }

    var useAiPhraseGeneration: Boolean
        get() = prefs.getBoolean(groupKey(KEY_USE_AI_PHRASE_GENERATION), true)
        set(value) = prefs.edit { putBoolean(groupKey(KEY_USE_AI_PHRASE_GENERATION), value) }

    /**
     * A stored null is not possible through this setter, so the elvis only covers the library's
     * nullable return type.
     */
    var cardsVoiceProvider: String
        get() = prefs.getString(groupKey(KEY_CARDS_VOICE_PROVIDER), "browser") ?: "browser"
        set(value) = prefs.edit { putString(groupKey(KEY_CARDS_VOICE_PROVIDER), value) }

    /**
     * Null removes the per-group key, so the getter returns null again.
     */
    var cardsBrowserVoice: String?
        get() = prefs.getString(groupKey(KEY_CARDS_BROWSER_VOICE), null)
        set(value) = prefs.edit { if (value != null) putString(groupKey(KEY_CARDS_BROWSER_VOICE), value) else remove(groupKey(KEY_CARDS_BROWSER_VOICE)) }

    var cardsYandexVoice: String?
        get() = prefs.getString(groupKey(KEY_CARDS_YANDEX_VOICE), null)
        set(value) = prefs.edit { if (value != null) putString(groupKey(KEY_CARDS_YANDEX_VOICE), value) else remove(groupKey(KEY_CARDS_YANDEX_VOICE)) }

    var communicatorTgEnabled: Boolean
        get() = prefs.getBoolean(groupKey(KEY_COMMUNICATOR_TG_ENABLED), false)
        set(value) = prefs.edit { putBoolean(groupKey(KEY_COMMUNICATOR_TG_ENABLED), value) }

    /**
     * The token is trimmed before storing, so "  abc " is read back as "abc". An absent key reads
     * as an empty string.
     */
    var communicatorTgBotToken: String
        get() = prefs.getString(groupKey(KEY_COMMUNICATOR_TG_BOT_TOKEN), "") ?: ""
        set(value) = prefs.edit { putString(groupKey(KEY_COMMUNICATOR_TG_BOT_TOKEN), value.trim()) }

    /**
     * Stored as one comma-joined string. Reading trims each part and drops blank ones, so "1,
     * 2,,3" reads as ["1", "2", "3"].
     */
    var communicatorTgChatIds: List<String>
        get() = prefs.getString(groupKey(KEY_COMMUNICATOR_TG_CHAT_IDS), null)
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        set(value) = prefs.edit {
            // Writing also removes duplicates: ["a", " a", ""] is stored as "a". An empty list
            // stores "", which reads back as an empty list.
            putString(
                groupKey(KEY_COMMUNICATOR_TG_CHAT_IDS),
                value
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(",")
            )
        }

    /**
     * Global flag, off by default.
     */
    var showCategoryNavigationPanel: Boolean
        get() = prefs.getBoolean(KEY_SHOW_CATEGORY_NAVIGATION_PANEL, false)
        set(value) = prefs.edit { putBoolean(KEY_SHOW_CATEGORY_NAVIGATION_PANEL, value) }

    // Системные панели: строка состояния по умолчанию скрыта, панель навигации показана.
    var showStatusBar: Boolean
        get() = prefs.getBoolean(KEY_SHOW_STATUS_BAR, false)
        set(value) = prefs.edit { putBoolean(KEY_SHOW_STATUS_BAR, value) }

    /**
     * Global flag, on by default, while the status bar above defaults to hidden.
     */
    var showNavigationBar: Boolean
        get() = prefs.getBoolean(KEY_SHOW_NAVIGATION_BAR, true)
        set(value) = prefs.edit { putBoolean(KEY_SHOW_NAVIGATION_BAR, value) }

    /**
     * Global setting, HEADER by default. An unknown stored name makes valueOf throw.
     */
    var backButtonType: BackButtonType
        get() {
            val name = prefs.getString(KEY_BACK_BUTTON_TYPE, BackButtonType.HEADER.name)
            return BackButtonType.valueOf(name!!)
        }
        set(value) = prefs.edit { putString(KEY_BACK_BUTTON_TYPE, value.name) }
        
    /**
     * Stored per group. Null removes the key instead of writing -1, and readActiveSetId maps both
     * cases to null.
     */
    var activeSetId: Int?
        get() = readActiveSetId()
        set(value) {
            prefs.edit { 
                if (value != null) putInt(groupKey(KEY_ACTIVE_SET_ID), value) 
                else remove(groupKey(KEY_ACTIVE_SET_ID))
            }
            // Publishes only after the edit, so collectors read the value just written.
            publishActiveSetId()
        }

    /**
     * The key uses "_" plus the set id, for example "show_unavailable_cards_in_set_12". The active
     * group is not part of it, so clearGroupScopedSettings and moveGroupScopedSettings leave it
     * alone.
     */
    fun getShowUnavailableCardsInSet(setId: Int): Boolean = prefs.getBoolean("$KEY_SHOW_UNAVAILABLE_CARDS_IN_SET${'_'}$setId", false)
    fun setShowUnavailableCardsInSet(setId: Int, value: Boolean) = prefs.edit { putBoolean("$KEY_SHOW_UNAVAILABLE_CARDS_IN_SET${'_'}$setId", value) }
    
    // === Общие свойства ===

    var username: String?
        get() = prefs.getString(KEY_USERNAME, null)
        set(value) = prefs.edit { if (value != null) putString(KEY_USERNAME, value) else remove(KEY_USERNAME) }

    /**
     * -1 stands for no user. Null removes the key.
     */
    var userId: Int?
        get() {
            val id = prefs.getInt(KEY_USER_ID, -1)
            return if (id == -1) null else id
        }
        set(value) = prefs.edit { if (value != null) putInt(KEY_USER_ID, value) else remove(KEY_USER_ID) }

    /**
     * This is the account's server group, which feeds ActiveWorkspace.exchangeGroupId. It is
     * separate from activeGroupId.
     */
    var groupId: Int?
        get() {
            val id = prefs.getInt(KEY_GROUP_ID, -1)
            return if (id == -1) null else id
        }
        set(value) {
            // The write is committed synchronously before the workspace is republished, so the
            // flow never shows a groupId that is not yet on disk.
            prefs.edit(commit = true) { if (value != null) putInt(KEY_GROUP_ID, value) else remove(KEY_GROUP_ID) }
            publishActiveWorkspace()
        }

    /**
     * Here 0 stands for "no demo group", unlike the -1 used by most other ids in this class.
     */
    var demoSeedGroupId: Int?
        get() {
            val value = prefs.getInt(KEY_DEMO_SEED_GROUP_ID, 0)
            return if (value != 0) value else null
        }
        set(value) {
            prefs.edit {
                if (value != null) putInt(KEY_DEMO_SEED_GROUP_ID, value)
                else remove(KEY_DEMO_SEED_GROUP_ID)
            }
        }

    /**
     * The count and the maximum card id both default to 0 and are removed together by
     * forgetDemoSeed.
     */
    var demoSeedCardCount: Int
        get() = prefs.getInt(KEY_DEMO_SEED_CARDS, 0)
        set(value) { prefs.edit { putInt(KEY_DEMO_SEED_CARDS, value) } }

    var demoSeedMaxCardId: Int
        get() = prefs.getInt(KEY_DEMO_SEED_MAX_CARD_ID, 0)
        set(value) { prefs.edit { putInt(KEY_DEMO_SEED_MAX_CARD_ID, value) } }

    /**
     * Names are trimmed and empty parts dropped on read, so " a,,b " reads as ["a", "b"]. A name
     * that itself contains a comma is read back as two names.
     */
    var preferredBrowserVoices: List<String>
        // Хранится одной строкой через запятую.
        get() = prefs.getString(KEY_PREFERRED_BROWSER_VOICES, null)
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        set(value) = prefs.edit {
            // An empty list removes the key instead of storing "", so the absent and empty cases
            // look the same to readers.
            if (value.isEmpty()) remove(KEY_PREFERRED_BROWSER_VOICES)
            else putString(KEY_PREFERRED_BROWSER_VOICES, value.joinToString(","))
        }

    /**
     * Clears all three demo-seed keys in one synchronous commit.
     */
    fun forgetDemoSeed() {
        prefs.edit(commit = true) {
            remove(KEY_DEMO_SEED_GROUP_ID)
            remove(KEY_DEMO_SEED_CARDS)
            remove(KEY_DEMO_SEED_MAX_CARD_ID)
        }
    }

    /**
     * Reading comes from the flow, not from prefs, so the value always matches what collectors of
     * activeGroupIdFlow see.
     */
    var activeGroupId: Int
        get() = _activeGroupIdFlow.value
        set(value) {
            // Синхронная запись (commit), а не асинхронный `apply`.
            prefs.edit(commit = true) { putInt(KEY_ACTIVE_GROUP_ID, value) }
            // The flow is updated only after the commit has returned.
            _activeGroupIdFlow.value = value
            publishActiveWorkspace()
            // Must run after the flow update, since readActiveSetId looks up the new group's key,
            // for example "active_set_id@g7" after switching to 7.
            publishActiveSetId()
        }
        
    /**
     * Only negative ids are kept. The default 0 and any positive stored value read as null.
     */
    var lastIssuedLocalGroupId: Int?
        get() {
            val id = prefs.getInt(KEY_LAST_ISSUED_LOCAL_GROUP_ID, 0)
            // For example, a stored -3 reads as -3 and a stored 0 reads as null.
            return if (id < 0) id else null
        }
        set(value) {
            prefs.edit(commit = true) {
                // Setting a value of 0 or above removes the key rather than storing it, so the
                // getter never sees it.
                if (value != null && value < 0) putInt(KEY_LAST_ISSUED_LOCAL_GROUP_ID, value)
                else remove(KEY_LAST_ISSUED_LOCAL_GROUP_ID)
            }
        }
        
    /**
     * Throws IllegalStateException when SyncServer.fromHost does not recognise the build's host.
     */
    val syncServer: SyncServer
        get() = SyncServer.fromHost(syncServerHost)
            ?: error("Unknown backend host for prod: $syncServerHost")

    val syncServerBaseUrl: String
        get() = BuildConfig.SYNC_SERVER_BASE_URL

    val syncServerHost: String
        get() = BuildConfig.SYNC_SERVER_HOST

    /**
     * Generated on first read and reused afterwards. The write is asynchronous, and this call
     * returns the generated id at once.
     */
    val realtimeClientId: String
        get() {
            val current = prefs.getString(KEY_REALTIME_CLIENT_ID, null)
            if (current != null) return current

            val generated = UUID.randomUUID().toString()
            prefs.edit { putString(KEY_REALTIME_CLIENT_ID, generated) }
            return generated
        }
    
    // Возвращает true, если сохранены и имя, и id пользователя.
    fun isLoggedIn(): Boolean = username != null && userId != null

    /** Активный гостевой сеанс, если пользователь не вошел в обычный аккаунт. */
    var guestUserId: Int?
        get() = prefs.getInt(KEY_GUEST_USER_ID, -1).takeIf { it > 0 }
        set(value) = prefs.edit { if (value != null) putInt(KEY_GUEST_USER_ID, value) else remove(KEY_GUEST_USER_ID) }

    /**
     * Values of 0 or below read as null, just as for guestUserId.
     */
    var guestGroupId: Int?
        get() = prefs.getInt(KEY_GUEST_GROUP_ID, -1).takeIf { it > 0 }
        set(value) = prefs.edit { if (value != null) putInt(KEY_GUEST_GROUP_ID, value) else remove(KEY_GUEST_GROUP_ID) }

    /** Удаляет устаревшие связи локальных и серверных групп, если они ещё сохранены. */
    fun dropLegacyServerGroupLinks() {
        // The contains check skips a disk commit when the key is already gone.
        if (prefs.contains(KEY_LINKED_LOCAL_SERVER_GROUP_ID)) {
            prefs.edit(commit = true) { remove(KEY_LINKED_LOCAL_SERVER_GROUP_ID) }
        }
    }

    /** Стабильный идентификатор установки; создаётся при первом обращении. */
    var guestInstallationId: String
        get() = prefs.getString(KEY_GUEST_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also {
            // The new id is committed synchronously before it is returned, so a later read or a
            // new instance gets the same id.
            prefs.edit(commit = true) { putString(KEY_GUEST_INSTALLATION_ID, it) }
        }
        set(value) = prefs.edit { putString(KEY_GUEST_INSTALLATION_ID, value) }

    /**
     * Removes only the two guest ids. guestInstallationId survives.
     */
    fun clearGuestSession() {
        prefs.edit {
            remove(KEY_GUEST_USER_ID)
            remove(KEY_GUEST_GROUP_ID)
        }
    }

    /** Код последней серверной ошибки авторизации синхронизации или null, если синхронизация не заблокирована. */
    fun getServerSyncAuthBlockedCode(): Int? {
        // A missing code reads as 0, and a missing scope reads as null; either one makes the
        // result null.
        val code = prefs.getInt(KEY_SERVER_SYNC_AUTH_BLOCKED_CODE, 0)
        val scope = prefs.getString(KEY_SERVER_SYNC_AUTH_BLOCKED_SCOPE, null)
        // The block holds only for the host, user and group that received the error. If any of
        // them changes, the code stops being returned, although it stays stored.
        return code.takeIf { (it == 401 || it == 403) && scope == serverSyncAuthScope() }
    }

    fun isServerSyncAuthBlocked(): Boolean = getServerSyncAuthBlockedCode() != null

    /**
     * Блокирует серверную синхронизацию после ответа 401/403 для текущих хоста, пользователя и группы.
     * Другие коды игнорируются.
     */
    fun markServerSyncAuthBlocked(code: Int) {
        // Any code other than 401 or 403 leaves the stored state unchanged.
        if (code != 401 && code != 403) return
        prefs.edit(commit = true) {
            putInt(KEY_SERVER_SYNC_AUTH_BLOCKED_CODE, code)
            putString(KEY_SERVER_SYNC_AUTH_BLOCKED_SCOPE, serverSyncAuthScope())
        }
    }

    /** Снимает блокировку; вызывается при входе и выходе из аккаунта. */
    fun clearServerSyncAuthBlocked() {
        prefs.edit(commit = true) {
            remove(KEY_SERVER_SYNC_AUTH_BLOCKED_CODE)
            remove(KEY_SERVER_SYNC_AUTH_BLOCKED_SCOPE)
        }
    }

    /**
     * Missing ids become empty strings, so user 7 without a group gives "<host>|7|", and no user
     * and no group gives "<host>||".
     */
    private fun serverSyncAuthScope(): String =
        listOf(syncServerHost, userId?.toString().orEmpty(), groupId?.toString().orEmpty()).joinToString("|")

    /**
     * The list is kept as a string set and turned into objects by CachedServerWorkspaceCodec on
     * each call.
     */
    fun getCachedServerWorkspaces(): List<CachedServerWorkspace> =
        CachedServerWorkspaceCodec.decode(prefs.getStringSet(KEY_CACHED_SERVER_WORKSPACES, emptySet()) ?: emptySet())

    /**
     * Filters by user only. Entries for every host are kept.
     */
    fun getCachedServerWorkspacesForCurrentUser(): List<CachedServerWorkspace> {
        val user = userId ?: return emptyList()
        return getCachedServerWorkspaces().filter { it.userId == user }
    }

    /**
     * The order of steps matters. Previous values are read before the edit, the cache is rebuilt
     * against them, and the auth block is cleared after the new user and group are stored.
     */
    fun saveUserCredentials(username: String, userId: Int, groupId: Int?) {
        // Falls back to the last server user id, which clearUserCredentials does not remove. A
        // login after logout can therefore still pass the earlier user to updateForLogin.
        val previousCachedUserId = this.userId ?: prefs.getInt(KEY_LAST_SERVER_USER_ID, -1).takeIf { it > 0 }
        val previousServerUserId = serverWorkspaceUserId
        val previousServerGroupId = serverWorkspaceGroupId
        // Вход в тот же аккаунт и ту же серверную группу сохраняет выбранную рабочую группу; иначе привязка сбрасывается.
        val preserveCurrentServerWorkspace =
            (previousServerUserId == null || previousServerUserId == userId) &&
            (previousServerGroupId == null || previousServerGroupId == groupId)
        // Rebuilds the workspace cache for this login from the list as it was before the edit.
        val updatedCache = CachedServerWorkspaceCodec.updateForLogin(
            workspaces = getCachedServerWorkspaces(),
            previousUserId = previousCachedUserId,
            userId = userId,
            groupId = groupId,
            host = syncServerHost,
        )
        // The edit is applied asynchronously. Reads made through the same SharedPreferences object
        // afterwards already see the new values.
        prefs.edit {
            putString(KEY_USERNAME, username)
            putInt(KEY_USER_ID, userId)
            putInt(KEY_LAST_SERVER_USER_ID, userId)
            if (groupId != null) putInt(KEY_GROUP_ID, groupId) else remove(KEY_GROUP_ID)

            // The mode always falls back to LOCAL_ONLY at login. Only the server workspace ids are
            // conditionally kept: a previous user 7 with group 3 logging in as 7 with group 3
            // keeps them, while group 4 drops them.
            putString(KEY_WORKSPACE_SYNC_MODE, WorkspaceSyncMode.LOCAL_ONLY.name)
            putStringSet(KEY_CACHED_SERVER_WORKSPACES, CachedServerWorkspaceCodec.encode(updatedCache))
            if (!preserveCurrentServerWorkspace) {
                remove(KEY_SERVER_WORKSPACE_USER_ID)
                remove(KEY_SERVER_WORKSPACE_GROUP_ID)
            }
        }
        // Republished because groupId and the sync mode have both changed.
        publishActiveWorkspace()
        // Runs after the new ids are stored, and clears the block for every scope.
        clearServerSyncAuthBlocked()
        // Обычный вход завершает гостевой сеанс.
        clearGuestSession()
    }

    /**
     * KEY_LAST_SERVER_USER_ID and the workspace cache are not removed, so saveUserCredentials can
     * still compare against the previous account. The guest session is also left as it is.
     */
    fun clearUserCredentials() {
        prefs.edit {
            remove(KEY_USERNAME)
            remove(KEY_USER_ID)
            remove(KEY_GROUP_ID)
            putString(KEY_WORKSPACE_SYNC_MODE, WorkspaceSyncMode.LOCAL_ONLY.name)

            remove(KEY_SERVER_WORKSPACE_USER_ID)
            remove(KEY_SERVER_WORKSPACE_GROUP_ID)
        }
        publishActiveWorkspace()
        clearServerSyncAuthBlocked()
    }
    
    /**
     * clear() removes every key in the file, including the installation id and the realtime client
     * id, which are then regenerated on the next read.
     */
    fun clearAll() {
        prefs.edit(commit = true) { clear() }
        // -1 matches the default used when the active group key is absent. The config revision
        // counter is not reset.
        _activeGroupIdFlow.value = -1
        publishActiveWorkspace()
        publishActiveSetId()
    }
    
     

    // === Свойства синхронизации ===

    var configSyncVersion: Int
        get() = prefs.getInt(groupKey(KEY_CONFIG_SYNC_VERSION), 1)
        set(value) = prefs.edit { putInt(groupKey(KEY_CONFIG_SYNC_VERSION), value.coerceAtLeast(1)) }

    /**
     * Each of the three pending-upload keys is committed synchronously, so the progress survives a
     * crash right after a write.
     */
    var pendingFullUploadId: String?
        get() = prefs.getString(KEY_PENDING_FULL_UPLOAD_ID, null)
        set(value) = prefs.edit(commit = true) {
            if (value != null) putString(KEY_PENDING_FULL_UPLOAD_ID, value) else remove(KEY_PENDING_FULL_UPLOAD_ID)
        }
    /** Область (scope) незавершённой полной выгрузки. */
    var pendingFullUploadScope: String?
        get() = prefs.getString(KEY_PENDING_FULL_UPLOAD_SCOPE, null)
        set(value) = prefs.edit(commit = true) {
            if (value != null) putString(KEY_PENDING_FULL_UPLOAD_SCOPE, value) else remove(KEY_PENDING_FULL_UPLOAD_SCOPE)
        }
    /**
     * An empty set removes the key, which reads back as an empty set.
     */
    var pendingFullUploadMediaDone: Set<String>
        get() = prefs.getStringSet(KEY_PENDING_FULL_UPLOAD_MEDIA_DONE, emptySet()) ?: emptySet()
        set(value) = prefs.edit(commit = true) {
            if (value.isEmpty()) remove(KEY_PENDING_FULL_UPLOAD_MEDIA_DONE) else putStringSet(KEY_PENDING_FULL_UPLOAD_MEDIA_DONE, value.toSet())
        }
    /**
     * Read-modify-write: card 42 adds "42", and marking the same card again leaves the set
     * unchanged.
     */
    fun markFullUploadMediaDone(cardLocalId: Int) {
        pendingFullUploadMediaDone = pendingFullUploadMediaDone + cardLocalId.toString()
    }
    /**
     * Removes the upload id, scope and progress set together in one commit.
     */
    fun clearPendingFullUpload() {
        prefs.edit(commit = true) {
            remove(KEY_PENDING_FULL_UPLOAD_ID)
            remove(KEY_PENDING_FULL_UPLOAD_SCOPE)
            remove(KEY_PENDING_FULL_UPLOAD_MEDIA_DONE)
        }
    }
    /**
     * Removes the migration key and scope together in one commit.
     */
    fun clearPendingServerGroupMigration() {
        prefs.edit(commit = true) {
            remove(KEY_PENDING_SERVER_GROUP_MIGRATION_KEY)
            remove(KEY_PENDING_SERVER_GROUP_MIGRATION_SCOPE)
        }
    }

    /**
     * When no sync mode is stored, a non-null timestamp makes workspaceSyncMode report SERVER.
     */
    var lastSyncTimestamp: String?
        get() = prefs.getString(KEY_LAST_SYNC_TIMESTAMP, null)
        set(value) = prefs.edit { if (value != null) putString(KEY_LAST_SYNC_TIMESTAMP, value) else remove(KEY_LAST_SYNC_TIMESTAMP) }

    /**
     * A stored name that does not parse is treated like a missing one. The fallback is then SERVER
     * if a sync timestamp exists and LOCAL_ONLY otherwise.
     */
    var workspaceSyncMode: WorkspaceSyncMode
        get() = prefs.getString(KEY_WORKSPACE_SYNC_MODE, null)
            ?.let { runCatching { WorkspaceSyncMode.valueOf(it) }.getOrNull() }
            ?: if (lastSyncTimestamp != null) WorkspaceSyncMode.SERVER else WorkspaceSyncMode.LOCAL_ONLY
        set(value) {
            prefs.edit { putString(KEY_WORKSPACE_SYNC_MODE, value.name) }
            publishActiveWorkspace()
        }

    /**
     * -1 stands for absent. Unlike the guest ids, 0 is returned as a real value.
     */
    var serverWorkspaceUserId: Int?
        get() = prefs.getInt(KEY_SERVER_WORKSPACE_USER_ID, -1).takeIf { it != -1 }
        set(value) = prefs.edit { if (value != null) putInt(KEY_SERVER_WORKSPACE_USER_ID, value) else remove(KEY_SERVER_WORKSPACE_USER_ID) }

    var serverWorkspaceGroupId: Int?
        get() = prefs.getInt(KEY_SERVER_WORKSPACE_GROUP_ID, -1).takeIf { it != -1 }
        set(value) = prefs.edit { if (value != null) putInt(KEY_SERVER_WORKSPACE_GROUP_ID, value) else remove(KEY_SERVER_WORKSPACE_GROUP_ID) }

    /**
     * Commits the SERVER mode together with the current user and group as the server workspace,
     * then republishes.
     */
    fun markServerWorkspaceSelected() {
        // Помечает снимок текущей серверной группы как сохранённый локально и переключает режим на SERVER.
        val uid = userId
        val gid = groupId
        // The cache is rewritten only when both ids are known. Otherwise it is left untouched in
        // the edit below.
        val updatedCache = if (uid != null && gid != null) {
            getCachedServerWorkspacesWith(uid, gid).map {
                // A matching row records the current lastSyncTimestamp and is marked as having a
                // local snapshot, which openCachedServerWorkspace requires later.
                if (
                    uid == it.userId &&
                    gid == it.groupId &&
                    CachedServerWorkspaceCodec.normalizeHost(it.host) == syncServerHost
                ) it.copy(hasLocalSnapshot = true, lastSyncTimestamp = lastSyncTimestamp) else it
            }
        } else null
        // Committed synchronously so that the mode and the ids land on disk together before the
        // workspace flow changes.
        prefs.edit(commit = true) {
            putString(KEY_WORKSPACE_SYNC_MODE, WorkspaceSyncMode.SERVER.name)
            if (uid != null) putInt(KEY_SERVER_WORKSPACE_USER_ID, uid) else remove(KEY_SERVER_WORKSPACE_USER_ID)
            if (gid != null) putInt(KEY_SERVER_WORKSPACE_GROUP_ID, gid) else remove(KEY_SERVER_WORKSPACE_GROUP_ID)
            updatedCache?.let {
                putStringSet(KEY_CACHED_SERVER_WORKSPACES, CachedServerWorkspaceCodec.encode(it))
            }
        }
        publishActiveWorkspace()
    }

    /** Подготавливает чистую первую загрузку серверной группы. */
    fun prepareServerWorkspaceDownload(workspace: CachedServerWorkspace, server: SyncServer): Boolean {
        // Returns false without writing anything when no user is stored.
        val uid = userId ?: return false
        // The server must be the same instance that syncServer returns for the build's host. Group
        // ids of 0 or below are rejected.
        if (workspace.userId != uid || workspace.groupId <= 0 || server !== syncServer) return false

        // Clearing the timestamp and staying LOCAL_ONLY means the group starts as a fresh
        // download. The mode only becomes SERVER when markServerWorkspaceSelected or
        // openCachedServerWorkspace sets it.
        prefs.edit {
            putInt(KEY_GROUP_ID, workspace.groupId)
            remove(KEY_LAST_SYNC_TIMESTAMP)
            putString(KEY_WORKSPACE_SYNC_MODE, WorkspaceSyncMode.LOCAL_ONLY.name)
            remove(KEY_SERVER_WORKSPACE_USER_ID)
            remove(KEY_SERVER_WORKSPACE_GROUP_ID)
        }
        publishActiveWorkspace()
        return true
    }

    /**
     * Открывает серверную группу из кэша, если для неё уже есть локальный снимок того же аккаунта.
     * Возвращает `true`, если группа открыта.
     */
    fun openCachedServerWorkspace(workspace: CachedServerWorkspace, server: SyncServer): Boolean {
        // Applies the same user, group and server checks as prepareServerWorkspaceDownload.
        val uid = userId ?: return false
        if (workspace.userId != uid || workspace.groupId <= 0 || server !== syncServer) return false
        // Without a local snapshot the caller gets false and has to download the group first.
        if (!workspace.hasLocalSnapshot) return false

        prefs.edit {
            putInt(KEY_GROUP_ID, workspace.groupId)
            // Restores the group's own cached sync time. If the cache holds none, the key is
            // removed instead of keeping another group's timestamp.
            val cachedSyncTimestamp = workspace.lastSyncTimestamp
            if (cachedSyncTimestamp != null) {
                putString(KEY_LAST_SYNC_TIMESTAMP, cachedSyncTimestamp)
            } else {
                remove(KEY_LAST_SYNC_TIMESTAMP)
            }
            putString(KEY_WORKSPACE_SYNC_MODE, WorkspaceSyncMode.SERVER.name)
            putInt(KEY_SERVER_WORKSPACE_USER_ID, uid)
            putInt(KEY_SERVER_WORKSPACE_GROUP_ID, workspace.groupId)
        }
        publishActiveWorkspace()
        return true
    }

    /**
     * Both hosts are normalized before comparing, so differently written forms of one host that
     * normalizeHost maps to the same value match.
     */
    fun cachedServerWorkspaceFor(groupId: Int): CachedServerWorkspace? {
        val uid = userId ?: return null
        // Normalized once here rather than for every row.
        val currentHost = CachedServerWorkspaceCodec.normalizeHost(syncServerHost)
        return getCachedServerWorkspaces().firstOrNull {
            it.userId == uid &&
                it.groupId == groupId &&
                CachedServerWorkspaceCodec.normalizeHost(it.host) == currentHost
        }
    }

    /**
     * Returns null when neither id is known or when no cached row matches.
     */
    fun getActiveServerWorkspacePlanUntilSeconds(): Long? {
        // The selected server workspace group is preferred over the account's groupId.
        val groupId = serverWorkspaceGroupId ?: this.groupId ?: return null
        return cachedServerWorkspaceFor(groupId)?.subscribeUntil
    }

    /**
     * True only when a cached row exists for the current user, that group and the current host.
     */
    val knowsActiveServerWorkspacePlan: Boolean
        get() {
            val groupId = serverWorkspaceGroupId ?: this.groupId ?: return false
            return cachedServerWorkspaceFor(groupId) != null
        }

    /**
     * Leaves groupId, the timestamp and the cache untouched, so the server workspace can be
     * reopened later.
     */
    fun switchToLocalWorkspace() {
        prefs.edit(commit = true) {
            putString(KEY_WORKSPACE_SYNC_MODE, WorkspaceSyncMode.LOCAL_ONLY.name)
            remove(KEY_SERVER_WORKSPACE_USER_ID)
            remove(KEY_SERVER_WORKSPACE_GROUP_ID)
        }
        publishActiveWorkspace()
    }

    /**
     * Согласует режим обмена с активной группой: если обмен адресован не той группе,
     * переключается на локальный режим и возвращает `true`.
     */
    fun reconcileExchangeWithActiveGroup(): Boolean {
        // Reads the published workspace, so it relies on earlier setters having republished it.
        val workspace = activeWorkspace
        if (!workspace.isExchangeMisaddressed()) return false
        switchToLocalWorkspace()
        return true
    }

    /** Число неудачных попыток выгрузки медиа снимка для группы. */
    fun snapshotMediaFailures(groupId: Int): Int =
        prefs.getInt("$KEY_SNAPSHOT_MEDIA_FAILURES@g$groupId", 0)

    fun setSnapshotMediaFailures(groupId: Int, count: Int) {
        val key = "$KEY_SNAPSHOT_MEDIA_FAILURES@g$groupId"
        prefs.edit(commit = true) { if (count > 0) putInt(key, count) else remove(key) }
    }

    /**
     * Удаляет настройки, привязанные к группе (`key@gN`).
     */
    fun clearGroupScopedSettings(groupId: Int) {
        // Because "@g" is part of the suffix, group 5 matches "card_width@g5" but not
        // "card_width@g15" or "card_width@g-5".
        val suffix = "@g$groupId"
        // Scans every key in the file, including per-group keys that were written for a group id
        // other than the active one.
        val keys = prefs.all.keys.filter { it.endsWith(suffix) }
        if (keys.isEmpty()) return
        prefs.edit(commit = true) { keys.forEach { remove(it) } }
    }

    /**
     * Переносит настройки `key@gN` из одной группы в другую за один commit.
     */
    fun moveGroupScopedSettings(fromGroupId: Int, toGroupId: Int) {
        // Moving a group onto itself would remove every one of its keys, so it returns early.
        if (fromGroupId == toGroupId) return
        val fromSuffix = "@g$fromGroupId"
        val toSuffix = "@g$toGroupId"
        // A snapshot of the source group's entries, taken before the editor opens.
        val moved = prefs.all.filterKeys { it.endsWith(fromSuffix) }
        if (moved.isEmpty()) return
        prefs.edit(commit = true) {
            moved.forEach { (oldKey, value) ->
                val newKey = oldKey.removeSuffix(fromSuffix) + toSuffix
                // Не затирать уже существующие у цели настройки: перенос - не слепое перезаписание.
                if (!prefs.contains(newKey)) {
                    // The value types SharedPreferences can store are copied. A value of any other
                    // type is not copied but is still removed below.
                    when (value) {
                        is Boolean -> putBoolean(newKey, value)
                        is Int -> putInt(newKey, value)
                        is Long -> putLong(newKey, value)
                        is Float -> putFloat(newKey, value)
                        is String -> putString(newKey, value)
                        is Set<*> -> putStringSet(newKey, value.filterIsInstance<String>().toSet())
                        else -> Unit
                    }
                }
                // The source key is removed even when the target already had a value, so the
                // target's value wins. For example, moving 5 to 9 when "card_width@g9" already
                // exists discards "card_width@g5".
                remove(oldKey)
            }
        }
    }

    /**
     * Сбрасывает отметку локального снимка и время синхронизации у кэшированных записей группы.
     */
    fun forgetServerWorkspaceSnapshot(groupId: Int) {
        // Matches on group id only, so rows for that group from every user and host are reset.
        val updated = getCachedServerWorkspaces().map {
            if (it.groupId == groupId) it.copy(hasLocalSnapshot = false, lastSyncTimestamp = null) else it
        }
        // The whole cache is re-encoded and replaced in one commit.
        prefs.edit(commit = true) {
            putStringSet(KEY_CACHED_SERVER_WORKSPACES, CachedServerWorkspaceCodec.encode(updated))
        }
    }

    /**
     * Заменяет кэш серверных групп текущего пользователя на текущем хосте,
     * сохраняя у прежних записей `hasLocalSnapshot` и `lastSyncTimestamp`.
     */
    fun replaceCachedServerWorkspacesForCurrentUserHost(workspaces: List<CachedServerWorkspace>) {
        // Nothing changes when no user is stored.
        val uid = userId ?: return
        val host = CachedServerWorkspaceCodec.normalizeHost(syncServerHost)
        // Rows with a group id of 0 or below are dropped.
        val updatedServerRows = workspaces.mapNotNull { workspace ->
            if (workspace.groupId <= 0) return@mapNotNull null
            // A blank host in an incoming row means the current host.
            val workspaceHost = workspace.host.ifBlank { host }
            // Rows whose host normalizes to blank are dropped.
            val normalizedWorkspaceHost = CachedServerWorkspaceCodec.normalizeHost(workspaceHost).takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            // Matches a previous row by user, group and normalized host, and carries its local
            // snapshot flag and sync time over to the new row.
            val previous = getCachedServerWorkspaces().firstOrNull {
                it.userId == uid &&
                    it.groupId == workspace.groupId &&
                    CachedServerWorkspaceCodec.normalizeHost(it.host) == normalizedWorkspaceHost
            }
            // The row is stamped with the current user and the normalized host whatever the
            // incoming values were.
            workspace.copy(
                userId = uid,
                host = normalizedWorkspaceHost,
                hasLocalSnapshot = previous?.hasLocalSnapshot ?: false,
                lastSyncTimestamp = previous?.lastSyncTimestamp,
            )
        }
        // Keeps rows for other users and other hosts, while the current user's rows on the current
        // host are replaced by the new list.
        val others = getCachedServerWorkspaces().filterNot {
            it.userId == uid && CachedServerWorkspaceCodec.normalizeHost(it.host) == host
        }
        prefs.edit {
            putStringSet(
                KEY_CACHED_SERVER_WORKSPACES,
                CachedServerWorkspaceCodec.encode(others + updatedServerRows),
            )
        }
    }

    /**
     * Runs the cached list through updateForLogin with no previous user, for the given user and
     * group on the build's host.
     */
    private fun getCachedServerWorkspacesWith(userId: Int, groupId: Int): List<CachedServerWorkspace> =
        CachedServerWorkspaceCodec.updateForLogin(
            workspaces = getCachedServerWorkspaces(),
            previousUserId = null,
            userId = userId,
            groupId = groupId,
            host = syncServerHost,
        )

    /**
     * Null removes the key, and the same applies to each billing cache below.
     */
    var billingConfigCacheJson: String?
        get() = prefs.getString(KEY_BILLING_CONFIG_CACHE_JSON, null)
        set(value) = prefs.edit { if (value != null) putString(KEY_BILLING_CONFIG_CACHE_JSON, value) else remove(KEY_BILLING_CONFIG_CACHE_JSON) }

    /** Кэш статуса биллинга пользователя (JSON). */
    var userBillingStatusCacheJson: String?
        get() = prefs.getString(KEY_USER_BILLING_STATUS_CACHE_JSON, null)
        set(value) = prefs.edit { if (value != null) putString(KEY_USER_BILLING_STATUS_CACHE_JSON, value) else remove(KEY_USER_BILLING_STATUS_CACHE_JSON) }

    /** Кэш статуса биллинга группы (JSON); id группы хранится в groupBillingStatusCacheGroupId. */
    var groupBillingStatusCacheJson: String?
        get() = prefs.getString(KEY_GROUP_BILLING_STATUS_CACHE_JSON, null)
        set(value) = prefs.edit { if (value != null) putString(KEY_GROUP_BILLING_STATUS_CACHE_JSON, value) else remove(KEY_GROUP_BILLING_STATUS_CACHE_JSON) }

    /**
     * Values of 0 or below read as null.
     */
    var groupBillingStatusCacheGroupId: Int?
        get() = prefs.getInt(KEY_GROUP_BILLING_STATUS_CACHE_GROUP_ID, -1).takeIf { it > 0 }
        set(value) = prefs.edit { if (value != null) putInt(KEY_GROUP_BILLING_STATUS_CACHE_GROUP_ID, value) else remove(KEY_GROUP_BILLING_STATUS_CACHE_GROUP_ID) }

    /** Кэш событий биллинга пользователя (JSON). */
    var userBillingEventsCacheJson: String?
        get() = prefs.getString(KEY_USER_BILLING_EVENTS_CACHE_JSON, null)
        set(value) = prefs.edit { if (value != null) putString(KEY_USER_BILLING_EVENTS_CACHE_JSON, value) else remove(KEY_USER_BILLING_EVENTS_CACHE_JSON) }

    /**
     * -1 stands for unknown. A negative value is stored as 0, so setting -5 reads back as 0 and
     * not as null.
     */
    var localBillingTokenBalance: Int?
        get() = prefs.getInt(KEY_LOCAL_BILLING_TOKEN_BALANCE, -1).takeIf { it >= 0 }
        set(value) = prefs.edit {
            if (value != null) putInt(KEY_LOCAL_BILLING_TOKEN_BALANCE, value.coerceAtLeast(0))
            else remove(KEY_LOCAL_BILLING_TOKEN_BALANCE)
        }

    // Параметры эффекта жетонов
    var jettonsColor: String
        get() = prefs.getString(KEY_JETTONS_COLOR, "#ffc107") ?: "#ffc107"
        set(value) = prefs.edit { putString(KEY_JETTONS_COLOR, value) }
    
    /**
     * The visual parameters for the jettons effect are global and each has its own default: 90 dp
     * width, 20 dp margin, 6 jettons and a 1.0 s timeout.
     */
    var jettonsWidthDp: Float
        get() = prefs.getFloat(KEY_JETTONS_WIDTH, 90f)
        set(value) = prefs.edit { putFloat(KEY_JETTONS_WIDTH, value) }
        
    var jettonsMarginDp: Float
        get() = prefs.getFloat(KEY_JETTONS_MARGIN, 20f)
        set(value) = prefs.edit { putFloat(KEY_JETTONS_MARGIN, value) }
        
    var jettonsCount: Int
        get() = prefs.getInt(KEY_JETTONS_COUNT, 6)
        set(value) = prefs.edit { putInt(KEY_JETTONS_COUNT, value) }
        
    var jettonsTimeoutSec: Float
        get() = prefs.getFloat(KEY_JETTONS_TIMEOUT, 1.0f)
        set(value) = prefs.edit { putFloat(KEY_JETTONS_TIMEOUT, value) }

    /**
     * -1 stands for no prize set, and null removes the key.
     */
    var jettonsPrizeSetId: Int?
        get() {
            val id = prefs.getInt(KEY_JETTONS_PRIZE_SET_ID, -1)
            return if (id == -1) null else id
        }
        set(value) = prefs.edit { if (value != null) putInt(KEY_JETTONS_PRIZE_SET_ID, value) else remove(KEY_JETTONS_PRIZE_SET_ID) }

    /**
     * Stored as comma-joined ids. Unlike the chat ids, an empty set is stored as "" instead of
     * being removed.
     */
    var jettonsTriggerCardIds: Set<Int>
        get() {
            val value = prefs.getString(KEY_JETTONS_TRIGGER_CARD_IDS, null) ?: return emptySet()
            // Parts that are not integers are skipped: "3,x,5" reads as {3, 5}, and "" reads as an
            // empty set.
            return value.split(",").mapNotNull { it.toIntOrNull() }.toSet()
        }
        set(value) = prefs.edit { putString(KEY_JETTONS_TRIGGER_CARD_IDS, value.joinToString(",")) }
}
