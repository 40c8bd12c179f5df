/*
 * Stores an edited card image and records its path as that card's thumbnail in both view models.
 * Any exception is logged and swallowed.
 */
package com.example.govori.navigation

import android.content.Context
import android.util.Log

import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.utils.saveImageToInternalStorage
import com.example.govori.viewmodel.MainViewModel

suspend fun saveEditedThumb(
    cardIdStr: String,
    context: Context,
    croppedUri: android.net.Uri,
    cardsViewModel: CardsViewModel,
    mainViewModel: MainViewModel
) {
    try {
        // The id is parsed before anything is saved, so a non-numeric id returns without writing a
        // file or logging.
        val cardId = cardIdStr.toIntOrNull() ?: return
        val savedImagePath = saveImageToInternalStorage(context, croppedUri)
        Log.d("CropperScreen", "Saved cropped thumb to: $savedImagePath")
        if (savedImagePath != null) {
            val card = cardsViewModel.cards.value.find { it.id == cardId }
            // Unlike saveCroppedThumb, MainViewModel is updated only when CardsViewModel already
            // holds the card. A missing card or a null path is skipped without a log line.
            if (card != null) {
                val updatedCard = card.copy(thumbPath = savedImagePath)
                cardsViewModel.saveCard(updatedCard)
                Log.d("CropperScreen", "Auto-saved edited card thumb through CardsViewModel")
                mainViewModel.updateCardThumb(cardId, savedImagePath)
                Log.d("CropperScreen", "Auto-saved edited card thumb through MainViewModel")
            }
        }
    } catch (e: Exception) {
        Log.e("CropperScreen", "Error auto-saving edited card thumb", e)
    }
}
