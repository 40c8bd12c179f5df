package com.example.govori.presentation.state

// Validation messages for the card form; null means the field is valid

data class CardFormValidationErrors(
    val name: String? = null,
    val category: String? = null,
    val image: String? = null
) {
    /**
     * The form is valid only when all three fields are null; an empty string still counts as an
     * error.
     */
    fun isEmpty(): Boolean = name == null && category == null && image == null
}
