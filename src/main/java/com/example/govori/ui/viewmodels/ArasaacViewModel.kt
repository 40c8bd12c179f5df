/*
 * Drives a pictogram search screen. searchPictograms fetches one page through ApiService from the
 * sync server base URL and publishes the results, collected keywords, loading, error and paging
 * flags as StateFlows. Each new call cancels the running search, so one search job is current at a
 * time. loadNextPage repeats the last query with append, so pages chain through the private
 * currentPage counter. clearSearch and showKeywords return the screen to the keyword list.
 */
package com.example.govori.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.api.ApiService
import com.example.govori.api.dto.ArasaacPictogram
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ArasaacViewModel(application: Application) : AndroidViewModel(application) {
    private val apiService = ApiService()
    /**
     * Read once when the view model is built, so a later change to the saved server URL is not
     * seen here.
     */
    private val backendBaseUrl = PrefsManager(application.applicationContext).syncServerBaseUrl

    // Потоки (Flows) данных
    private val _keywords = MutableStateFlow<List<String>>(emptyList())
    val keywords: StateFlow<List<String>> = _keywords

    private val _pictograms = MutableStateFlow<List<ArasaacPictogram>>(emptyList())
    val pictograms: StateFlow<List<ArasaacPictogram>> = _pictograms

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    // Потоки (Flows) состояния пагинации
    private val _hasNextPage = MutableStateFlow<Boolean>(false)
    val hasNextPage: StateFlow<Boolean> = _hasNextPage
    private val _searchedQuery = MutableStateFlow("")
    val searchedQuery: StateFlow<String> = _searchedQuery
    private val _isKeywordListVisible = MutableStateFlow(true)
    val isKeywordListVisible: StateFlow<Boolean> = _isKeywordListVisible

    /**
     * currentQuery and currentPage describe the last search and feed loadNextPage; searchJob lets
     * a newer call cancel the older one.
     */
    private var currentQuery = ""
    private var currentPage = 1
    private var searchJob: Job? = null

    private companion object {
        const val PAGE_SIZE = 12 // Размер страницы для загрузки
    }

    /**
     * Выполняет поиск пиктограмм для запроса
     * @param query Поисковый запрос
     * @param append Указывает, нужно ли дописать следующую страницу к уже загруженным
     */
    fun searchPictograms(query: String, append: Boolean = false) {
        // A blank query starts nothing and keeps all current state.
        if (query.isBlank()) return
        
        // Отменяем предыдущий запрос
        searchJob?.cancel()
        // Set before the request, so loadNextPage retries this query even if the request fails.
        currentQuery = query
        
        searchJob = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            // Определяем страницу для загрузки
            val page = if (append) currentPage + 1 else 1
            
            // При новом поиске очищаем список
            if (!append) {
                // Only a new search empties the grid. A failed append keeps the pages already
                // shown.
                _pictograms.value = emptyList()
            }
            
            try {
                val result = apiService.searchArasaacPictograms(query, backendBaseUrl, page)
                
                if (result == null) {
                    _error.value = "Не удалось загрузить пиктограммы. Повторите попытку."
                    _hasNextPage.value = false
                } else {
                    // Appending joins the new page to the end of the loaded list; otherwise the
                    // page replaces it.
                    _pictograms.value = if (append) _pictograms.value + result else result 
                    val keywordPic = result
                        .flatMap { it.keywords }
                        .map { it.keyword }
                    // New keywords go first and distinct keeps the first copy, so old [a, b] plus
                    // new [b, c] gives [b, c, a].
                    val newKeywords = (keywordPic + _keywords.value).distinct()
                    _keywords.value = newKeywords
                    currentPage = page
                    // Если загрузили меньше PAGE_SIZE, значит это последняя страница
                    _hasNextPage.value = result.size == PAGE_SIZE
                    _isKeywordListVisible.value = false
                    _searchedQuery.value = query
                }
            } catch (e: CancellationException) {
                throw e
            } finally {
                // A cancelled search leaves the flag as it is, because the search that replaced it
                // has already set it to true.
                if (isActive) _isLoading.value = false
            }
        }
    }
    
    /**
     * Загружает следующую страницу результатов поиска
     */
    fun loadNextPage() {
        // The loading check stops a second append while one is in flight, which would request the
        // same page twice.
        if (!_isLoading.value && _hasNextPage.value && currentQuery.isNotBlank()) {
            searchPictograms(currentQuery, append = true)
        }
    }

    /**
     * Полностью очищает экран поиска и сбрасывает всё состояние.
     */
    fun clearSearch() {
        // Keywords, currentQuery and currentPage are kept. Paging is off, so loadNextPage does
        // nothing until a new search runs.
        searchJob?.cancel()
        _pictograms.value = emptyList()
        _searchedQuery.value = ""
        _error.value = null
        _hasNextPage.value = false
        _isKeywordListVisible.value = true  // ← при возврате на экран показываем список запросов
        _isLoading.value = false
    }

    /**
     * Возвращает к списку запросов.
     */
    fun showKeywords() {
        _isKeywordListVisible.value = true
        _pictograms.value = emptyList()  // сетка очищается
    }
    
    /**
     * Возвращает URL для загрузки изображения пиктограммы
     */
    fun imageUrl(pictogram: ArasaacPictogram): String = resolveArasaacImageUrl(
        backendBaseUrl = backendBaseUrl,
        pictogram = pictogram
    )
}
