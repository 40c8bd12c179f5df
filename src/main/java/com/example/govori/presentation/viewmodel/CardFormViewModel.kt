/*
 * Holds the state of a card-editing form as separately observable flows: name, original and edited
 * image URIs, category, insert position, image URLs from three search sources, a search query and
 * an image waiting to be cropped. Each setter replaces exactly one value, and callers observe only
 * the read-only views. clearCardForm resets the form fields and the crop image, clearImageUrls
 * resets the URLs and the query, and resetAll runs both. Values last as long as the ViewModel
 * does.
 */
package com.example.govori.presentation.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.example.govori.utils.InsertPosition
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class CardFormViewModel @Inject constructor() : ViewModel() {
    private val _cardFormName = MutableStateFlow("")
    val cardFormName = _cardFormName.asStateFlow()

    private val _cardFormOriginalImageUri = MutableStateFlow<Uri?>(null)
    val cardFormOriginalImageUri = _cardFormOriginalImageUri.asStateFlow()

    private val _cardFormImageUri = MutableStateFlow<Uri?>(null)
    val cardFormImageUri = _cardFormImageUri.asStateFlow()

    private val _cardFormCategoryId = MutableStateFlow<Int?>(null)
    val cardFormCategoryId = _cardFormCategoryId.asStateFlow()

    /**
     * Starts at MIDDLE, and clearCardForm restores this same value instead of a null.
     */
    private val _cardFormInsertPosition = MutableStateFlow(InsertPosition.MIDDLE)
    val cardFormInsertPosition = _cardFormInsertPosition.asStateFlow()

    private val _unsplashImageUrl = MutableStateFlow<String?>(null)
    val unsplashImageUrl = _unsplashImageUrl.asStateFlow()

    private val _yandexImageUrl = MutableStateFlow<String?>(null)
    val yandexImageUrl = _yandexImageUrl.asStateFlow()

    private val _arasaacImageUrl = MutableStateFlow<String?>(null)
    val arasaacImageUrl = _arasaacImageUrl.asStateFlow()

    private val _searchQuery = MutableStateFlow<String?>(null)
    val searchQuery = _searchQuery.asStateFlow()

    /**
     * Set and cleared on its own, and also cleared by clearCardForm.
     */
    private val _tempImageForCropping = MutableStateFlow<Uri?>(null)
    val tempImageForCropping = _tempImageForCropping.asStateFlow()

    /**
     * StateFlow skips emitting a value equal to the current one, so setting the same name again
     * gives collectors no update.
     */
    fun updateCardFormName(newName: String) {
        _cardFormName.value = newName
    }

    fun updateCardFormOriginalImageUri(uri: Uri?) {
        _cardFormOriginalImageUri.value = uri
    }

    fun updateCardFormImageUri(uri: Uri?) {
        _cardFormImageUri.value = uri
    }

    fun updateCardFormCategoryId(id: Int?) {
        _cardFormCategoryId.value = id
    }

    fun updateCardFormInsertPosition(position: InsertPosition) {
        _cardFormInsertPosition.value = position
    }

    /**
     * Resets only the form fields and the crop image; the image URLs and the search query remain,
     * so resetAll is needed to clear everything.
     */
    fun clearCardForm() {
        _cardFormName.value = ""
        _cardFormOriginalImageUri.value = null
        _cardFormImageUri.value = null
        _cardFormCategoryId.value = null
        _cardFormInsertPosition.value = InsertPosition.MIDDLE
        _tempImageForCropping.value = null
    }

    fun setUnsplashImageUrl(url: String?) {
        _unsplashImageUrl.value = url
    }

    fun setYandexImageUrl(url: String?) {
        _yandexImageUrl.value = url
    }

    fun setArasaacImageUrl(url: String?) {
        _arasaacImageUrl.value = url
    }

    fun setSearchQuery(query: String?) {
        _searchQuery.value = query
    }

    fun setTempImageForCropping(uri: Uri?) {
        _tempImageForCropping.value = uri
    }

    fun clearTempImageForCropping() {
        _tempImageForCropping.value = null
    }

    /**
     * Clears the three image URLs and the search query but leaves the form fields untouched.
     */
    fun clearImageUrls() {
        _unsplashImageUrl.value = null
        _yandexImageUrl.value = null
        _arasaacImageUrl.value = null
        _searchQuery.value = null
    }

    /**
     * The order does not matter, since the two clears touch disjoint sets of flows.
     */
    fun resetAll() {
        clearCardForm()
        clearImageUrls()
    }
}
