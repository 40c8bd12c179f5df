/*
 * Immutable snapshot of the card form that updates replace through copy, with flags derived from
 * the id and the validation errors.
 */
package com.example.govori.presentation.state

import android.net.Uri

data class CardFormState(
    val id: Int? = null,
    val name: String = "",
    val categoryId: Int? = null,
    val imageUri: Uri? = null,
    val imagePath: String? = null,
    // Сделаем isLoading по умолчанию false
    val isLoading: Boolean = false,
    val error: String? = null,
    val validationErrors: CardFormValidationErrors = CardFormValidationErrors()
) {
    val isValid: Boolean
        get() = validationErrors.isEmpty
    /**
     * A non-null id means an existing card is being edited.
     */
    val isEditing: Boolean
        get() = id != null
}
