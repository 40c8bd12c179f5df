package com.example.govori.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CardDao
import com.example.govori.data.GroupIds
import com.example.govori.data.SetDao
import com.example.govori.messenger.DialogueArasaacResult
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.dialogueArasaacImageUrl
import com.example.govori.messenger.dialogueCardNameForToken
import com.example.govori.network.ChatCardCreateRequest
import com.example.govori.network.SyncService
import com.example.govori.services.Analytics
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private lateinit var cardDao: CardDao
    private lateinit var setDao: SetDao
    private lateinit var prefs: PrefsManager
    private lateinit var syncService: SyncService

    private lateinit var _conversationError: MutableStateFlow<String?>

    // ── Arasaac pictogram search for dialogue ─────────────────────────────────

    private var arasaacSearchJob: Job? = null
    private var searchedArasaacToken = ""

    private lateinit var _arasaacResults: MutableStateFlow<List<DialogueArasaacResult>>
    private lateinit var _arasaacLoading: MutableStateFlow<Boolean>

    private lateinit var _creatingDialogueCard: MutableStateFlow<Boolean>

    /** Ищет пиктограммы Arasaac по токену; при токене короче двух символов сбрасывает результаты. */
    fun searchDialogueArasaac(token: String) {
        val query = token.trim()
        if (query.length < 2) {
            arasaacSearchJob?.cancel()
            // Clearing the token lets the same query be searched again after a short one.
            searchedArasaacToken = ""
            _arasaacResults.value = emptyList()
            _arasaacLoading.value = false
            return
        }
        // The same query (ignoring case) has already been searched.
        if (query.equals(searchedArasaacToken, ignoreCase = true)) return
        // This token is also the source of the new card's name in createDialogueCard, so it must
        // hold the last searched query.
        searchedArasaacToken = query
        arasaacSearchJob?.cancel()
        _arasaacResults.value = emptyList()
        arasaacSearchJob = viewModelScope.launch {
            // The 280 ms delay debounces typing: each new query cancels the previous job, so only
            // a query left alone for 280 ms reaches the server.
            delay(280)
            _arasaacLoading.value = true
            // A failed request shows up as an empty result list, the same as no matches.
            val raw = syncService.searchArasaac(query).getOrDefault(emptyList())
            val mapped = raw.map { dto ->
                val imageUrl = dto.local_image_url?.takeIf { it.isNotBlank() }
                    ?: dialogueArasaacImageUrl(dto._id)
                val keyword = dto.keywords.orEmpty()
                    .firstNotNullOfOrNull { it.keyword?.takeIf { kw -> kw.isNotBlank() } }
                    .orEmpty()
                DialogueArasaacResult(
                    id = dto._id,
                    imageUrl = imageUrl,
                    keyword = keyword
                )
            }
            _arasaacResults.value = mapped
            _arasaacLoading.value = false
        }
    }

    /** Создаёт карточку сразу, без запроса названия. */
    fun createDialogueCard(
        item: DialogueArasaacResult,
        onCreated: (DialogueCard) -> Unit
    ) {
        val fallbackName = dialogueCardNameForToken(searchedArasaacToken)
        if (fallbackName.isEmpty()) return
        // The flag is set before launching, so taps made while a card is being created are
        // ignored.
        if (_creatingDialogueCard.value) return
        val groupId = prefs.getActiveGroupId()
        _creatingDialogueCard.value = true
        if (GroupIds.isLocal(groupId)) {
            createLocalDialogueCard(item, fallbackName, onCreated)
            return
        }
        viewModelScope.launch {
            val localSetId = prefs.getActiveSetId()
            // The active set id is tried as a local id first, then as a backend id in this group.
            // Its backendId becomes the template base, or null when there is no active set.
            val parentBackendId = localSetId?.let { l -> setDao.getById(l) ?: setDao.getByBackendId(groupId, l) }?.backendId
            val result = syncService.createChatCard(
                groupId = groupId,
                request = ChatCardCreateRequest(
                    name = fallbackName,
                    arasaacId = item.id,
                    templateBaseId = parentBackendId
                )
            )
            // The flag is reset on failure so the user can retry.
            if (result.isFailure) {
                _conversationError.value = result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                    ?: "Не удалось создать карточку."
                _creatingDialogueCard.value = false
                return@launch
            }
            val response = result.getOrThrow()
            // The sync runs first so the new card's local row exists for the lookup below. Without
            // it, the returned card has a null id.
            syncService.syncIncrementalFromServer()
            Analytics.report(Analytics.Event.CARD_CREATED, mapOf("source" to "dialogue"))
            val local = response.card?.card_id?.let { backendId ->
                cardDao.getByBackendId(groupId, backendId)
            }
            onCreated(
                DialogueCard(
                    id = local?.id,
                    name = response.card?.name?.takeIf { it.isNotEmpty() } ?: fallbackName,
                    imageModel = local?.thumbPath ?: local?.imagePath ?: response.card?.image
                )
            )
            _creatingDialogueCard.value = false
        }
    }

}
