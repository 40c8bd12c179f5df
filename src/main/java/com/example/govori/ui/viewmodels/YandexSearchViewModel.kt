/*
 * A ViewModel for Yandex image search that keeps the page and query in private fields and exposes
 * results, loading, billing and errors as StateFlows. searchPhotos cancels the running load,
 * resets the query, page and list, and then hands off to loadMorePhotos, which performs every
 * actual fetch. Each fetch first refreshes billing from the backend, falling back to the local
 * token balance, and stops with an insufficient-tokens message when exhausted. Successful pages
 * are appended, and the page counter advances only then.
 */
package com.example.govori.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.api.dto.YandexImageDto
import com.example.govori.network.SyncService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class YandexSearchViewModel @Inject constructor(
    private val syncService: SyncService
) : ViewModel() {

    private val _photos = MutableStateFlow<List<YandexImageDto>>(emptyList())
    val photos: StateFlow<List<YandexImageDto>> = _photos.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _billingState = MutableStateFlow(
        buildImageSearchBillingUiState(
            syncService = syncService,
            featureKey = YANDEX_IMAGE_SEARCH_FEATURE_KEY,
            fallbackTitle = "Поиск изображений Яндекс"
        )
    )
    val billingState: StateFlow<ImageSearchBillingUiState> = _billingState.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * This holds the next page to request, not the last one loaded.
     */
    private var currentPage = 1
    private var currentQuery = ""
    /**
     * The job is kept so that a new search can cancel a load still running for the previous query.
     */
    private var loadJob: Job? = null

    fun searchPhotos(query: String) {
        // A blank query is ignored and the previous results stay shown.
        if (query.isBlank()) return
        loadJob?.cancel()
        // A cancelled job never reaches its own reset of the flag, so it is cleared here;
        // otherwise the guard in loadMorePhotos would return at once and the new search would not
        // run.
        _isLoading.value = false
        currentQuery = query
        currentPage = 1
        _photos.value = emptyList() // Clear on new search
        loadMorePhotos()
    }

    fun loadMorePhotos() {
        // This guard stops repeated scroll-triggered calls from starting overlapping loads for the
        // same page.
        if (_isLoading.value) return
        
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            val backendBilling = syncService.getFreshActiveBillingStatus().getOrNull()
            // Without a backend answer, fall back to the locally stored token balance
            _billingState.value = buildImageSearchBillingUiState(
                syncService.getCachedBillingConfig(),
                backendBilling,
                if (backendBilling == null) {
                    syncService.getLocalBillingTokenBalance()
                } else {
                    null
                },
                YANDEX_IMAGE_SEARCH_FEATURE_KEY,
                "Поиск изображений Яндекс"
            )
            // The request is blocked only when the backend confirmed exhaustion or there is no
            // backend session; a local-only exhausted state with a session still searches.
            if (_billingState.value.isExhausted && (backendBilling != null || !syncService.hasBackendBillingSession())) {
                _errorMessage.value = imageSearchInsufficientTokensMessage()
                _isLoading.value = false
                return@launch
            }

            val result = syncService.searchYandexPhotos(currentQuery, currentPage)
            // If searchPhotos cancelled this job while the request ran, this throws, so results
            // for the old query are never appended to the freshly cleared list.
            ensureActive()
            result
                .onSuccess { newPhotos ->
                    _photos.value = _photos.value + newPhotos
                    // After page 1 succeeds, the next call fetches page 2; a failure leaves the
                    // counter unchanged, so that page is retried.
                    currentPage++
                }.onFailure { error ->
                    _errorMessage.value = imageSearchErrorMessage(error)
                }
            
            _isLoading.value = false
        }
    }

    companion object {
        private const val YANDEX_IMAGE_SEARCH_FEATURE_KEY = "yandex_image_search"
    }
}
