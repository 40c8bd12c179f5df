/*
 * Keeps the card form in one MutableStateFlow, exposed read-only, and an anonymous actions object
 * replaces that state with modified copies. Each field update recomputes only its own validation
 * error, while validateForm rebuilds all three. saveCard runs validateForm first and stops if it
 * fails. saveCard and loadCard set isLoading, then clear it in a coroutine on viewModelScope,
 * which is cancelled when the ViewModel is cleared.
 */
package com.example.govori.presentation.state

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CardDao
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Реализация CardFormStateHolder с поддержкой ViewModel
 */
class CardFormStateHolderImpl(private val cardDao: CardDao) :
    ViewModel(),
    CardFormStateHolder {

    private val _state = MutableStateFlow(CardFormState())
    override val state: StateFlow<CardFormState> = _state.asStateFlow()

    override val actions = object : CardFormActions {
        override fun updateName(name: String) {
            _state.value = _state.value.copy(
                name = name,
                validationErrors = _state.value.validationErrors.copy(
                    nameError = if (name.isBlank()) "Название не может быть пустым" else null
                )
            )
        }

        override fun updateCategory(categoryId: Int?) {
            _state.value = _state.value.copy(
                categoryId = categoryId,
                validationErrors = _state.value.validationErrors.copy(
                    categoryError = if (categoryId == null) "Выберите категорию" else null
                )
            )
        }

        // An image counts as chosen if either the URI or the path is set, so clearing the URI
        // while imagePath is non-null leaves imageError null.
        override fun updateImageUri(uri: Uri?) {
            _state.value = _state.value.copy(
                imageUri = uri,
                validationErrors = _state.value.validationErrors.copy(
                    imageError = if (uri == null && _state.value.imagePath == null) "Выберите изображение" else null
                )
            )
        }

        override fun updateImagePath(path: String?) {
            _state.value = _state.value.copy(
                imagePath = path,
                validationErrors = _state.value.validationErrors.copy(
                    imageError = if (path == null && _state.value.imageUri == null) "Выберите изображение" else null
                )
            )
        }

        override fun clearForm() {
            // Replaces everything with a default state, so id becomes null and isEditing turns
            // false.
            _state.value = CardFormState()
        }

        override fun saveCard() {
            if (!validateForm()) return
            // This snapshot is taken after validateForm has stored fresh errors, so the copies
            // below keep them.
            val currentState = _state.value
            _state.value = currentState.copy(isLoading = true, error = null)
            // Both branches copy currentState, taken before launch, so each result is that
            // snapshot plus the new flags.
            viewModelScope.launch {
                try {
                    // Пока только снимаем флаг загрузки
                    _state.value = currentState.copy(isLoading = false)
                } catch (e: Exception) {
                    _state.value = currentState.copy(
                        isLoading = false,
                        error = "Ошибка сохранения: ${e.message}"
                    )
                }
            }
        }

        override fun loadCard(cardId: Int) {
            // Unlike saveCard, this skips validation, and each update reads the latest state
            // value.
            _state.value = _state.value.copy(isLoading = true, error = null)
            viewModelScope.launch {
                try {
                    // Пока только снимаем флаг загрузки
                    _state.value = _state.value.copy(isLoading = false)
                } catch (e: Exception) {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = "Ошибка загрузки: ${e.message}"
                    )
                }
            }
        }

        override fun clearError() {
            _state.value = _state.value.copy(error = null)
        }

        // Recomputes every error from the current fields, stores them so the UI can show them, and
        // returns whether the new set is empty.
        override fun validateForm(): Boolean {
            val currentState = _state.value
            val validationErrors = CardFormValidationErrors(
                nameError = if (currentState.name.isBlank()) "Название не может быть пустым" else null,
                categoryError = if (currentState.categoryId == null) "Выберите категорию" else null,
                imageError = if (currentState.imageUri == null && currentState.imagePath == null) "Выберите изображение" else null
            )
            _state.value = currentState.copy(validationErrors = validationErrors)
            return validationErrors.isEmpty
        }
    }
}
