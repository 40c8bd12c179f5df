package com.example.govori.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.GroupIds
import com.example.govori.messenger.ConversationRow
import com.example.govori.messenger.MessengerParticipantsRepository
import com.example.govori.messenger.MessengerParticipantsSnapshot
import com.example.govori.messenger.MessengerSettingsPatch
import com.example.govori.messenger.MessengerSettingsRepository
import com.example.govori.messenger.ParticipantVoiceChoice
import com.example.govori.utils.PrefsManager
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// MainViewModel のうち、メッセンジャー設定・参加者・会話一覧の状態と
// それを更新する関数を扱う部分。
class MainViewModel(app: Application) : ViewModel() {
    private companion object

    private val prefs = PrefsManager(app)
    private val messengerSettingsRepository = MessengerSettingsRepository(app)

    /** 参加者（メンバー）一覧の読み込みと保存を担う Repository。 */
    private val messengerParticipantsRepository = MessengerParticipantsRepository(app)

    /**
     * メッセンジャー設定の読み込みが終わったかどうか（UI のローディング判定用）。
     * サーバー管理でないグループでは端末からの読み込みだけで完了扱いにし、
     * サーバー管理のグループではサーバーからの取得が終わってから true にする。
     */
    private val _messengerSettingsLoaded = MutableStateFlow(false)

    private val _messengerParticipants = MutableStateFlow(MessengerParticipantsSnapshot())

    /** 今のグループのメンバー一覧。 */
    val messengerParticipants: StateFlow<MessengerParticipantsSnapshot> =
        _messengerParticipants.asStateFlow()

    private val _participantsLoading = MutableStateFlow(false)

    /** 今のグループのメンバー一覧が読込み中か。 */
    val participantsLoading: StateFlow<Boolean> = _participantsLoading.asStateFlow()

    private val _participantsError = MutableStateFlow("")

    /** メンバー一覧の読み込み・保存・写真アップロードの結果として返った文言。 */
    val participantsError: StateFlow<String> = _participantsError.asStateFlow()

    private val _participantsSaving = MutableStateFlow<Set<Int>>(emptySet())

    /** 今保存を飛ばしている参加者（profileId）の集合。 */
    val participantsSaving: StateFlow<Set<Int>> = _participantsSaving.asStateFlow()

    /** 最後にメンバー一覧の読み込みが終わったグループ ID。 */
    private val _participantsSettledGroupId = MutableStateFlow<Int?>(null)

    /** 写真アップロード中の参加者（profileId）の集合。 */
    private val _participantsPhotoUploading = MutableStateFlow<Set<Int>>(emptySet())
    val participantsPhotoUploading: StateFlow<Set<Int>> = _participantsPhotoUploading.asStateFlow()

    private val _messengerConversations = MutableStateFlow<List<ConversationRow>>(emptyList())
    val messengerConversations: StateFlow<List<ConversationRow>> = _messengerConversations.asStateFlow()

    private val _conversationsError = MutableStateFlow("")
    val conversationsError: StateFlow<String> = _conversationsError.asStateFlow()

    private val _conversationsLoaded = MutableStateFlow(false)
    val conversationsLoaded: StateFlow<Boolean> = _conversationsLoaded.asStateFlow()

    /**
     * 今のグループのメッセンジャー設定を端末から読み直し、サーバー管理のグループなら
     * サーバーからも取得する。
     */
    fun refreshMessengerSettings() {
        // The group ID is read before the coroutine starts, so a group switch during the server
        // fetch does not change which group is fetched.
        val gid = prefs.activeGroupId
        // Device values are loaded first for every group, so server-backed groups show local
        // settings while the fetch runs.
        messengerSettingsRepository.reloadFromDevice()
        if (!GroupIds.isServerBacked(gid)) {
            _messengerSettingsLoaded.value = true
            return
        }
        // Reset to false before launching, so the UI shows loading again on each refresh. It
        // becomes true only after refreshFromServer returns.
        _messengerSettingsLoaded.value = false
        viewModelScope.launch {
            messengerSettingsRepository.refreshFromServer(gid)
            _messengerSettingsLoaded.value = true
        }
    }

    /** 今のグループのメッセンジャー設定に [patch] を適用する。 */
    fun updateMessengerSettings(patch: MessengerSettingsPatch) {
        // Captured up front so the patch goes to the group that was active when the change was
        // made.
        val gid = prefs.activeGroupId
        viewModelScope.launch {
            messengerSettingsRepository.update(gid, patch)
        }
    }

    /** 今のグループのメンバー一覧を読み込む。 */
    fun refreshMessengerParticipants() {
        val gid = prefs.activeGroupId
        _participantsLoading.value = true
        viewModelScope.launch {
            val msg = messengerParticipantsRepository.refresh(gid)
            // Replaces any message left by an earlier save or upload.
            _participantsError.value = msg
            // Records which group this finished load belongs to. It is set before loading turns
            // false.
            _participantsSettledGroupId.value = gid
            _participantsLoading.value = false
        }
    }

    /** 参加者の表示名を保存する。 */
    fun saveParticipantDisplayName(profileId: Int, displayName: String) {
        saveParticipant(profileId) { gid ->
            messengerParticipantsRepository.saveDisplayName(gid, profileId, displayName)
        }
    }

    /** 参加者の声を保存する。 */
    fun saveParticipantVoice(profileId: Int, choice: ParticipantVoiceChoice) {
        saveParticipant(profileId) { gid ->
            messengerParticipantsRepository.saveVoice(gid, profileId, choice)
        }
    }

    /** 参加者をグループのメンバーに入れる／外す。 */
    fun saveParticipantGroupMember(profileId: Int, isMember: Boolean) {
        saveParticipant(profileId) { gid ->
            messengerParticipantsRepository.saveGroupMember(gid, profileId, isMember)
        }
    }

    /**
     * 参加者の写真をアップロードする。結果の文言は [participantsError] に流す。
     */
    fun uploadParticipantPhoto(profileId: Int, userId: Int, photo: File) {
        val gid = prefs.activeGroupId
        // Being a set, a profileId appears at most once, however many uploads run for it.
        _participantsPhotoUploading.value = _participantsPhotoUploading.value + profileId
        viewModelScope.launch {
            _participantsError.value =
                messengerParticipantsRepository.uploadPhoto(gid, profileId, userId, photo)
            // アップロードの成否にかかわらず一時ファイルは消す
            runCatching { photo.delete() }
            _participantsPhotoUploading.value = _participantsPhotoUploading.value - profileId
        }
    }

    /**
     * [block] を今のグループ ID で走らせ、返った文言を [participantsError] に流す。
     * 実行中は [profileId] を saving の集合に入れておく。
     */
    private fun saveParticipant(profileId: Int, block: suspend (Int) -> String) {
        // Captured before launch so the write targets the group active at call time, even if the
        // group changes while block runs.
        val gid = prefs.activeGroupId
        // The entry is added synchronously, before the coroutine starts, so the UI can mark the
        // row as saving right away.
        _participantsSaving.value = _participantsSaving.value + profileId
        viewModelScope.launch {
            // Each finished save overwrites the shared message, so whichever save finishes last
            // decides what is shown, whatever its profile.
            _participantsError.value = block(gid)
            _participantsSaving.value = _participantsSaving.value - profileId
        }
    }
}
