/*
 * Handles a crop result for a card. The image is stored first and the card id is parsed
 * afterwards. When both succeed, both view models get the new thumbnail path, and every step
 * writes to the CropperScreen log tag.
 */
package com.example.govori.navigation

import android.content.Context
import android.util.Log

import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.utils.saveImageToInternalStorage
import com.example.govori.viewmodel.MainViewModel

// Copies the cropped image into app storage and points the card's thumbnail at it.
suspend fun saveCroppedThumb(
    context: Context,
    croppedUri: android.net.Uri,
    cardIdStr: String,
    cardsViewModel: CardsViewModel,
    mainViewModel: MainViewModel
) {
    try {
        val savedImagePath = saveImageToInternalStorage(context, croppedUri)
        Log.d("CropperScreen", "Saved cropped thumb to: $savedImagePath")
        val cardIdInt = cardIdStr.toIntOrNull()
        // A non-numeric id or a null saved path only logs a warning. For example, cardIdStr "abc"
        // parses to null, so no card is updated even though the image file may already be written.
        if (cardIdInt != null && savedImagePath != null) {
            Log.d("CropperScreen", "Updating card $cardIdInt with new thumb path")
            val card = cardsViewModel.cards.value.find { it.id == cardIdInt }
            if (card != null) {
                val updatedCard = card.copy(thumbPath = savedImagePath)
                cardsViewModel.saveCard(updatedCard)
                Log.d("CropperScreen", "Updated card through CardsViewModel")
            }
            // This runs even when CardsViewModel holds no card with this id, so MainViewModel is
            // still told about the path.
            mainViewModel.updateCardThumb(cardIdInt, savedImagePath)
            Log.d("CropperScreen", "Updated card thumb through MainViewModel")
        } else {
            Log.w("CropperScreen", "Failed to update card: cardIdInt=$cardIdInt, savedImagePath=$savedImagePath")
        }
    } catch (e: Exception) {
        // Any exception from saving or updating is logged and swallowed, so the caller never sees
        // a failure.
        Log.e("CropperScreen", "Error saving cropped image to card", e)
    }
}
