package com.example.govori.presentation.state

// Validation messages for the card form; null means the field is valid

data class CardFormValidationErrors(
    val nameError: String? = null,
    val categoryError: String? = null,
    val imageError: String? = null
) {
    /**
     * The form is valid only when all three fields are null; an empty string still counts as an
     * error.
     */
    val isEmpty: Boolean get() = nameError == null && categoryError == null && imageError == null
}
