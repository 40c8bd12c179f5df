/*
 * Exposes the card list for the selected set and category, the deleted-card list, loading and
 * error state, and one-shot form results, and runs every card write through the repositories.
 * Three selection flows (sort method, category id, set id) feed `cards`. The set id follows the
 * repository's active set from init, and `setSelectedSet` can also overwrite it. Each write
 * launches in `viewModelScope`, raises `isLoading`, clears `error` and then either succeeds or
 * stores a message. `submitCardForm` copies images, then updates a card or creates one whose
 * sortOrder is placed among sibling cards and subcategories, links it to the active set and emits
 * Saved or Failed.
 */
package com.example.govori.presentation.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.domain.model.Card
import com.example.govori.domain.repository.CardsRepository
import com.example.govori.domain.repository.CategoriesRepository
import com.example.govori.domain.repository.SetsRepository
import com.example.govori.services.Analytics
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.utils.CardUsageTime
import com.example.govori.utils.saveImageToInternalStorage
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Hilt injects the application context, which is used only to copy picked images into internal
 * storage through `saveImageToInternalStorage`.
 */
@HiltViewModel
class CardsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val cardsRepository: CardsRepository,
    private val categoriesRepository: CategoriesRepository,
    private val setsRepository: SetsRepository
) : ViewModel() {
    
    private companion object {
        const val TAG = "CardsViewModel"
    }

    /**
     * With replay 0, an event emitted while nothing collects is dropped. The single extra buffer
     * slot lets `emit` return without suspending when one event is pending for a slow collector.
     */
    private val _formEvents = MutableSharedFlow<CardFormEvent>(
        extraBufferCapacity = 1
    )
    val formEvents: SharedFlow<CardFormEvent> = _formEvents.asSharedFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    /**
     * Holds the message of the last failed write. Each write clears it before starting, and
     * `clearError` resets it after the UI has shown it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    private val _sortMethod = MutableStateFlow(CardSortMethod.CUSTOM_ORDER)
    val sortMethod: StateFlow<CardSortMethod> = _sortMethod.asStateFlow()
    
    private val _selectedCategoryId = MutableStateFlow<Int?>(null)
    val selectedCategoryId: StateFlow<Int?> = _selectedCategoryId.asStateFlow()
    
    /**
     * The active-set collector in init and `setSelectedSet` both write here, and the later write
     * wins. A manual choice is therefore replaced whenever the repository emits a new active set.
     */
    internal val _selectedSetId = MutableStateFlow<Int?>(null)
    val selectedSetId: StateFlow<Int?> = _selectedSetId.asStateFlow()

    init {
        // Следим за активным набором и выбираем его
        viewModelScope.launch {
            // Runs until `viewModelScope` is cancelled. A null active set gives a null id, which
            // switches `cards` to the unassigned-card list.
            setsRepository.getActiveSet().collect { activeSet ->
                val setId = activeSet?.id
                _selectedSetId.value = setId
            }
        }
    }

    // Объединенный список карточек с учетом метода сортировки, отфильтрованный по категории
    val cards: StateFlow<List<Card>> = combine(
        _sortMethod,
        _selectedCategoryId,
        _selectedSetId
    ) { sortMethod, categoryId, setId ->
        Triple(sortMethod, categoryId, setId)
    }.flatMapLatest { (sortMethod, categoryId, setId) ->
        fun sortedCanonical(list: List<Card>): List<Card> =
            list.sortedWith(CanonicalCardComparator)

        // `flatMapLatest` drops the previous repository flow whenever the sort, category or set
        // changes, so only the latest selection's list reaches `cards`. A non-null set id reads
        // that set's cards. A null set id reads cards outside every set.
        val baseFlow = if (setId != null) {
            cardsRepository.getCardsForSet(setId)
        } else {
            // Показываем только непривязанные к наборам карты
            cardsRepository.getUnassignedCards()
        }
        // In the two sort modes, a null category means cards with no category unless `keepInAll`
        // holds. In CUSTOM_ORDER, a null category means no filter at all. With set 3 and no
        // category, CUSTOM_ORDER shows every card of set 3, while USAGE_COUNT shows only the
        // uncategorised ones.
        when (sortMethod) {
            CardSortMethod.USAGE_COUNT -> {
                // True only on the root view with no set and no category. Example: setId=3 and
                // categoryId=null give false, so only cards whose categoryId is null pass the
                // filter.
                val keepInAll = setId == null && categoryId == null
                // Ties on usageCount fall back to lastUsedAt, then to ascending id, so equal cards
                // keep a stable order between emissions.
                baseFlow.map { cs ->
                    val filtered = cs
                        .filter { keepInMemoryCategoryFilterForSort(it, categoryId, keepInAll) }
                        .sortedWith(
                            compareByDescending<Card> { it.usageCount }
                                .thenByDescending { it.lastUsedAt ?: 0L }
                                .thenBy { it.id }
                        )
                    // Example: (usage 5, last 100), (usage 5, last 200), (usage 2, last 900) come
                    // out as the 5/200 card, then the 5/100 card, then the 2/900 card.
                    filtered
                }
            }
            CardSortMethod.LAST_USED -> {
                val keepInAll = setId == null && categoryId == null
                // A null lastUsedAt counts as 0, so cards never used sort last.
                // `sortedByDescending` is stable, so equal timestamps keep the repository order.
                baseFlow.map { list ->
                    list.filter { keepInMemoryCategoryFilterForSort(it, categoryId, keepInAll) }
                        .sortedByDescending { it.lastUsedAt ?: 0L }
                }
            }
            // Порядок как есть из репозитория. With a category chosen, category 0 also matches
            // cards accepted by isUncategorisedLibraryCard, not only cards whose categoryId is
            // literally 0.
            CardSortMethod.CUSTOM_ORDER -> {
                // Фильтруем только если categoryId не null, иначе показываем все
                if (categoryId == null) {
                    // Показываем все карточки, если категория не выбрана
                    baseFlow
                } else {
                    // Фильтруем по выбранной категории
                    baseFlow.map { list ->
                        list.filter { card ->
                            card.categoryId == categoryId
                                || (categoryId == 0 && isUncategorisedLibraryCard(card, categoryId))
                        }
                    }
                }
            }
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * Like `cards`, this list starts empty until the first emission. It keeps its repository flow
     * alive for 5 seconds after the last subscriber leaves, so a quick screen change does not
     * restart the query.
     */
    val deletedCards: StateFlow<List<Card>> = cardsRepository.getDeletedCards()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * In-memory category filter of the usage and last-used sorts: on the unfiltered root view
     * every card stays; otherwise a card stays when it is in [categoryId] (null: cards outside
     * every category), uncategorised library cards counting as category 0.
     */
    private fun keepInMemoryCategoryFilterForSort(card: Card, categoryId: Int?, keepInAll: Boolean): Boolean =
        keepInAll || card.categoryId == categoryId || isUncategorisedLibraryCard(card, categoryId)

    /** A card with no category, which the library lists under the pseudo-category 0. */
    private fun isUncategorisedLibraryCard(card: Card, categoryId: Int?): Boolean =
        categoryId == 0 && card.categoryId == null

    fun setSortMethod(method: CardSortMethod) {
        // Отключаем возможность изменения сортировки; всегда используем CUSTOM_ORDER
        _sortMethod.value = CardSortMethod.CUSTOM_ORDER
    }
    
    fun setSelectedCategory(categoryId: Int?) {
        _selectedCategoryId.value = categoryId
    }

    fun setSelectedSet(setId: Int?) {
        _selectedSetId.value = setId
    }
    
    suspend fun getCardById(cardId: Int): Card? {
        return cardsRepository.getCardById(cardId)
    }

    /**
     * An existing card keeps its old image and thumbnail paths when no new URI is given, while its
     * categoryId is always overwritten, including with null. Saved is emitted only after the whole
     * write returns. Any other exception logs, sets `error` and emits Failed.
     */
    fun submitCardForm(
        existingCard: Card?,
        name: String,
        originalImageUri: Uri?,
        croppedImageUri: Uri?,
        categoryId: Int?,
        insertPosition: com.example.govori.utils.InsertPosition
    ) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null

                // `startsWith("http")` matches both http and https, and such URIs are stored as
                // the remote string. Any other scheme is copied into internal storage, and a null
                // URI stays null.
                val originalPathOrUrl = originalImageUri?.let { uri ->
                    if (uri.scheme?.startsWith("http") == true) {
                        uri.toString()
                    } else {
                        saveImageToInternalStorage(context, uri)
                    }
                }

                // The cropped image is always copied locally and stored as the thumbnail path.
                val thumbPath = croppedImageUri?.let { saveImageToInternalStorage(context, it) }

                if (existingCard != null) {
                    cardsRepository.updateCard(
                        existingCard.copy(
                            name = name,
                            imagePath = originalPathOrUrl ?: existingCard.imagePath,
                            thumbPath = thumbPath ?: existingCard.thumbPath,
                            categoryId = categoryId
                        )
                    )
                } else {
                    createCard(
                        name = name,
                        originalPathOrUrl = originalPathOrUrl,
                        thumbPath = thumbPath,
                        categoryId = categoryId,
                        insertPosition = insertPosition
                    )
                }
                _formEvents.emit(CardFormEvent.Saved)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation, for example when the ViewModel is cleared,
                // propagates instead of being reported as a failed save.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Не удалось сохранить карточку", e)
                // Falls back to a fixed text when the exception carries no message, so Failed
                // always has a non-null message.
                val message = e.message ?: "Failed to save card"
                _error.value = message
                _formEvents.emit(CardFormEvent.Failed(message))
            } finally {
                // Runs on success, failure and cancellation alike, so `isLoading` never stays true
                // after the coroutine ends.
                _isLoading.value = false
            }
        }
    }

    /**
     * Cards and subcategories are shown mixed inside a category, so the new sortOrder is chosen
     * against both. The siblings are cards with the same categoryId plus categories whose parentId
     * equals it. For a null categoryId these are uncategorised cards and root categories.
     * `first()` takes a one-time snapshot of each list.
     */
    private suspend fun createCard(
        name: String,
        originalPathOrUrl: String?,
        thumbPath: String?,
        categoryId: Int?,
        insertPosition: com.example.govori.utils.InsertPosition
    ) {
        // Фактический порядок при миксе: sortOrder карточек + sortOrder категорий.
        val cardsInCat = cardsRepository.getAllCards().first()
            .filter { it.categoryId == categoryId }
            .map { c -> com.example.govori.utils.InsertOrderEntry(c.sortOrder, c.boost) }
        val catsInCat = categoriesRepository.getAllCategories().first()
            .filter { it.parentId == categoryId }
            .map { cat -> com.example.govori.utils.InsertOrderEntry(cat.sortOrder, cat.boost) }

        val allEntries = cardsInCat + catsInCat
        // Picks the sortOrder for the requested position from the combined sortOrder and boost
        // entries.
        val position = com.example.govori.utils.getInsertOrderValueFromEntries(
            existingEntries = allEntries,
            position = insertPosition
        )

        val card = Card(
            name = name,
            imagePath = originalPathOrUrl,
            thumbPath = thumbPath,
            categoryId = categoryId,
            sortOrder = position,
            boost = 0
        )

        val insertedId = cardsRepository.saveCard(card)
        // A non-positive id is treated as not inserted: nothing is reported to analytics and the
        // card is not linked to the active set.
        if (insertedId <= 0) return
        Analytics.report(Analytics.Event.CARD_CREATED, mapOf("source" to "form"))
        // The inserted id is passed separately because the local `card` object was built without
        // it. The object still supplies categoryId and boost.
        linkToActiveSet(cardId = insertedId.toInt(), card = card, insertPosition = insertPosition)
    }

    /**
     * Добавляет новую карточку в активный набор: позиция вставки в пределах категории.
     */
    private suspend fun linkToActiveSet(
        cardId: Int,
        card: Card,
        insertPosition: com.example.govori.utils.InsertPosition
    ) {
        try {
            // Without an active set the card simply stays unassigned.
            val activeSet = setsRepository.getActiveSet().first() ?: return
            // A failure here is only logged. Because it is not rethrown, `submitCardForm` still
            // emits Saved for the created card.
            setsRepository.addNewCardToSet(activeSet.id, cardId, card.categoryId, insertPosition, card.boost)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Карточка уже создана — ошибка привязки не откатывает сохранение.
            Log.e(TAG, "Карточка сохранена, но не привязана к активному набору", e)
        }
    }

    /**
     * Saves the card exactly as given, including its own sortOrder, and emits no form event.
     * Analytics counts it as created only when the incoming id is 0 and the repository returned a
     * positive id. Any positive id is then linked to the active set at `insertPosition`, which
     * defaults to MIDDLE.
     */
    fun saveCard(card: Card, insertPosition: com.example.govori.utils.InsertPosition = com.example.govori.utils.InsertPosition.MIDDLE) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                val id = cardsRepository.saveCard(card)
                if (id > 0 && card.id == 0) {
                    Analytics.report(Analytics.Event.CARD_CREATED, mapOf("source" to "form"))
                }
                // Если удалось сохранить и есть активный набор — положим карточку туда.
                if (id > 0) {
                    try {
                        val activeSet = setsRepository.getActiveSet().first()
                        if (activeSet != null) {
                            // Позиция вставки в текущей категории + boost
                            setsRepository.addNewCardToSet(activeSet.id, id.toInt(), card.categoryId, insertPosition, card.boost)
                        }
                    } catch (e: Exception) {
                        // Ошибка привязки к набору не считается ошибкой сохранения
                    }
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to save card"
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Follows the same loading and error pattern as the writes below: `isLoading` is raised,
     * `error` is cleared, one repository call runs, and a failure becomes the `error` message.
     * None of these emits a form event.
     */
    fun updateCard(card: Card) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                cardsRepository.updateCard(card)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to update card"
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    fun deleteCard(cardId: Int) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                cardsRepository.deleteCard(cardId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to delete card"
            } finally {
                _isLoading.value = false
            }
        }
    }
    fun restoreCard(cardId: Int) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                cardsRepository.restoreCard(cardId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to restore card"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun hardDeleteCard(cardId: Int) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                cardsRepository.hardDeleteCard(cardId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to permanently delete card"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * `unavailable` is passed to the repository unchanged.
     */
    fun setCardGlobalAvailability(cardId: Int, unavailable: Boolean) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                cardsRepository.setCardGlobalAvailability(cardId, unavailable)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to update card availability"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Stamps the use with `CardUsageTime.nowSeconds()`. It leaves `isLoading` and `error`
     * untouched, so a failure here is invisible to the UI.
     */
    fun incrementCardUsage(cardId: Int) {
        viewModelScope.launch {
            try {
                cardsRepository.incrementUsage(cardId, CardUsageTime.nowSeconds())
            } catch (e: Exception) {
                // Не показываем ошибку пользователю для этой операции
            }
        }
    }
    
    /**
     * Calls `moveCardToTop` directly, without touching `isLoading` or `error`.
     */
    fun moveCardUp(cardId: Int) {
        viewModelScope.launch {
            cardsRepository.moveCardToTop(cardId)
        }
    }
    
    /**
     * Calls `moveCardToBottom` directly, without touching `isLoading` or `error`.
     */
    fun moveCardDown(cardId: Int) {
        viewModelScope.launch {
            cardsRepository.moveCardToBottom(cardId)
        }
    }
    
    /**
     * Lets the UI dismiss a shown message. The next write also clears it at its start.
     */
    fun clearError() {
        _error.value = null
    }
}
