/*
 * A ViewModel that runs paged Unsplash photo searches and exposes the results, loading flag, page
 * counters, billing state and error text as read-only StateFlows. Before every request,
 * searchPhotos refreshes billing by asking the backend for fresh status, or by falling back to the
 * local token balance when that call fails. If billing is exhausted, it stops with an
 * insufficient-tokens message. On success it either replaces or appends the results and moves the
 * page counter. loadNextPage calls searchPhotos with append only while pages remain and nothing is
 * loading, reusing the currentQuery stored by the last search.
 */
package com.example.govori.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.api.dto.UnsplashPhoto
import com.example.govori.network.SyncService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class UnsplashViewModel @Inject constructor(
    private val syncService: SyncService
) : ViewModel() {

    private val _photos = MutableStateFlow<List<UnsplashPhoto>>(emptyList())
    val photos: StateFlow<List<UnsplashPhoto>> = _photos.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _currentPage = MutableStateFlow(1)
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()

    private val _totalPages = MutableStateFlow(1)
    val totalPages: StateFlow<Int> = _totalPages.asStateFlow()

    /**
     * Until the first search, this state is built from syncService alone; every search rebuilds it
     * from the refreshed billing data.
     */
    private val _billingState = MutableStateFlow(
        buildImageSearchBillingUiState(
            syncService = syncService,
            featureKey = UNSPLASH_IMAGE_SEARCH_FEATURE_KEY,
            fallbackTitle = "Поиск изображений Unsplash"
        )
    )
    val billingState: StateFlow<ImageSearchBillingUiState> = _billingState.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private var currentQuery: String = ""

    fun searchPhotos(query: String, append: Boolean = false) {
        currentQuery = query
        // The flag is set before the coroutine starts, so a loadNextPage call made right after
        // sees true and does not start a second append.
        _isLoading.value = true
        viewModelScope.launch {
            // The page is only computed here; it is stored after a successful response. For
            // example, with page 2 loaded, an append requests 3, while a fresh search always
            // requests 1.
            val nextPage = if (append) _currentPage.value + 1 else 1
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
                UNSPLASH_IMAGE_SEARCH_FEATURE_KEY,
                "Поиск изображений Unsplash"
            )
            // Exhaustion blocks the request only when the backend confirmed it, or when no backend
            // session exists. An exhausted local fallback with a live session still lets the
            // request go through.
            if (_billingState.value.isExhausted && (backendBilling != null || !syncService.hasBackendBillingSession())) {
                _errorMessage.value = imageSearchInsufficientTokensMessage()
                _isLoading.value = false
                return@launch
            }

            syncService.searchUnsplashPhotos(query, page = nextPage)
                .onSuccess { response ->
                    if (append) {
                        _photos.value = _photos.value + response.results
                    } else {
                        _photos.value = response.results
                    }
                    _totalPages.value = response.totalPages
                    // The counter moves only on success, so after a failed append from page 2, the
                    // next attempt asks for page 3 again.
                    _currentPage.value = if (append) _currentPage.value + 1 else 1
                }.onFailure { error ->
                    _errorMessage.value = imageSearchErrorMessage(error)
                }

            // This line is reached after both success and failure, so the loading flag always
            // clears once the request returns.
            _isLoading.value = false
        }
    }

    fun loadNextPage() {
        // With currentPage 3 and totalPages 3, nothing is loaded; an in-flight request also blocks
        // the call.
        if (_currentPage.value < _totalPages.value && !_isLoading.value) {
            searchPhotos(currentQuery, append = true)
        }
    }

    companion object {
        private const val UNSPLASH_IMAGE_SEARCH_FEATURE_KEY = "unsplash_image_search"
    }
}
