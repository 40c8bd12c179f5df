/*
 * Defines the commands a card form screen sends to its state holder to edit, validate, save or
 * load a card.
 */
package com.example.govori.presentation.state

import android.net.Uri

interface CardFormActions {
    fun updateName(name: String)
    fun updateCategory(categoryId: Int?)
    fun updateImageUri(uri: Uri?)
    fun updateImagePath(path: String?)
    fun clearForm()
    fun saveCard()
    fun loadCard(cardId: Int)
    fun clearError()
    fun validateForm(): Boolean
}
