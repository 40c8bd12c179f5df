package com.example.govori.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueHistoryPhrase
import com.example.govori.messenger.dialogueLookupComboKeys
import com.example.govori.messenger.parseDialogueCards
import com.example.govori.messenger.parseDialogueQuickReplies
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.presentation.history.selectReusableHistoryPhrase
import com.example.govori.utils.HistoryComboCard
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.buildHistoryComboKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class MainViewModel(
    val cardDao: CardDao,
    val historyDao: CommunicatorHistoryDao,
    val setDao: SetDao,
    private val prefs: PrefsManager,
    val outbox: OutboxDispatcher,
    val sortedCards: Flow<List<CardEntity>>,
    val filteredCards: Flow<List<CardEntity>>
) : ViewModel() {

    fun updateCardImage(cardId: Int, imagePath: String) {
        viewModelScope.launch {
            cardDao.updateCardImage(cardId, imagePath)
        }
    }

    fun updateCardThumb(cardId: Int, thumbPath: String) {
        viewModelScope.launch {
            cardDao.updateCardThumb(cardId, thumbPath)
        }
    }

    fun deleteSet(set: SetEntity) {
        viewModelScope.launch {
            setDao.delete(set)
        }
    }

    // Функции для работы с историей сообщений
    fun editHistoryPhrase(entry: CommunicatorHistoryEntity, newText: String) {
        val normalizedText = newText.trim()
        // Text is trimmed before storing, and a whitespace-only edit is ignored without touching
        // the entry.
        if (normalizedText.isBlank()) return
        viewModelScope.launch {
            // Timestamp is in whole seconds, not milliseconds; for example 1700000000123 ms
            // becomes 1700000000.
            val now = System.currentTimeMillis() / 1000
            // Entries without a stored combo key get one rebuilt from their card ids
            val comboKey = if (entry.comboKey.isNotEmpty()) entry.comboKey else buildComboKeyForHistoryEntry(entry)
            val updated = entry.copy(
                text = normalizedText,
                edited = true,
                comboKey = comboKey,
                localUpdatedAt = now,
                pendingSync = true
            )
            // The edited row is written locally before the sync is queued.
            historyDao.updateHistory(updated)
            outbox.enqueueHistorySync(entry.id)
        }
    }

    suspend fun findDialogueHistoryPhrase(cards: List<DialogueCard>, question: Boolean): DialogueHistoryPhrase? {
        // Lookup is limited to the active group.
        val groupId = prefs.getActiveGroupId()
        val lookupKeys = dialogueLookupComboKeys(cards, question)
        // Keys are tried in the order given, and the first reusable entry with non-blank text
        // wins. Null means no key matched.
        for (comboKey in lookupKeys) {
            val entry = selectReusableHistoryPhrase(historyDao.getHistoryByComboKey(groupId, comboKey))
            if (entry != null && entry.text.isNotBlank()) {
                return DialogueHistoryPhrase(
                    entry.text,
                    parseDialogueCards(entry.cardsSnapshot),
                    parseDialogueQuickReplies(entry.quickReplies)
                )
            }
        }
        return null
    }

    private suspend fun buildComboKeyForHistoryEntry(entry: CommunicatorHistoryEntity): String {
        // Blank or non-numeric pieces of the CSV are dropped, so "3, x,,7" yields ids 3 and 7.
        val ids = entry.cardIdsCsv
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
        val cards = ids.map { id ->
            val card = cardDao.getCardById(id)
            // An id with no card in the database is still kept, with a null name, so the key keeps
            // every id.
            HistoryComboCard(id = id, name = card?.name)
        }
        return buildHistoryComboKey(cards)
    }

    fun deleteHistoryEntry(entry: CommunicatorHistoryEntity) {
        viewModelScope.launch {
            historyDao.deleteHistoryById(entry.id)
            outbox.enqueueHistoryDelete(entry.id, entry.backendId)
        }
    }
}
