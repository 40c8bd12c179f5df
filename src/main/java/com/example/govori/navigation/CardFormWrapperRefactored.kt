/*
 * Hosts the card create/edit form. It first waits for the edited card, seeds the form fields held
 * in CardFormViewModel, and then passes that state and its callbacks to CardFormScreen. Images
 * reach the form in three ways: a picked URI, a search-result URL, or a queued crop image. In each
 * case the full picture is stored as the original URI, and a centre-square copy saved to internal
 * storage becomes the thumbnail. Saving goes through CardsViewModel.submitCardForm, and its result
 * comes back on formEvents, which either closes the form or shows an error.
 */
package com.example.govori.navigation

import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.net.toUri
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.example.govori.R
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.presentation.viewmodel.CardFormEvent
import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.ui.screens.CardFormScreen
import com.example.govori.utils.createUriFromPath
import com.example.govori.utils.saveCenterSquareImageToInternalStorage
import com.example.govori.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * Card create/edit screen wrapper: loads the card being edited, keeps the form state
 * in [CardFormViewModel] in sync and wires up the [CardFormScreen] callbacks.
 */
@Composable
fun CardFormWrapperRefactored(
    navController: NavController,
    mainViewModel: MainViewModel,
    cardFormViewModel: CardFormViewModel,
    navigationViewModel: NavigationViewModel,
    cardId: Int?,
    initialCategoryId: Int? = null,
    onDeleteCard: (Int) -> Unit
) {
    val context = LocalContext.current
    // This scope is tied to this composition and runs the automatic thumbnail save started from
    // onTempImageUriChange.
    val coroutineScope = rememberCoroutineScope()
    val cardsViewModel: CardsViewModel = hiltViewModel()
    val categoriesViewModel: CategoriesViewModel = hiltViewModel()
    val categories by categoriesViewModel.categories.collectAsStateWithLifecycle()
    // Rebuilt on every recomposition by copying each category field by field into the entity type
    // that CardFormScreen takes.
    val categoryEntities = categories.map { cat ->
        CategoryEntity(
            id = cat.id,
            name = cat.name,
            bgColor = cat.bgColor,
            bgClass = cat.bgClass,
            textColor = cat.textColor,
            textClass = cat.textClass,
            borderWidth = cat.borderWidth,
            sortOrder = cat.sortOrder,
            boost = cat.boost,
            parentId = cat.parentId,
            backendId = cat.backendId
        )
    }
    // Reruns when cardId changes and stays null in create mode. So a null value means "still
    // loading" only when cardId is non-null.
    val cardToEdit by produceState<Card?>(initialValue = null, key1 = cardId) {
        value = cardId?.let { cardsViewModel.getCardById(it) }
    }
    // Saveable, so it survives recreation. That lets the seeding effect skip a card it has already
    // loaded instead of overwriting the user's edits with the stored values.
    var initializedCardId by rememberSaveable { mutableStateOf<Int?>(null) }

    // In edit mode a spinner is shown until the card arrives. Returning here means none of the
    // form state below is collected or acted on yet.
    if (cardId != null && cardToEdit == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    val cardFormName by cardFormViewModel.cardFormName.collectAsStateWithLifecycle()
    val cardFormOriginalImageUri by cardFormViewModel.cardFormOriginalImageUri.collectAsStateWithLifecycle()
    val cardFormImageUri by cardFormViewModel.cardFormImageUri.collectAsStateWithLifecycle()
    val cardFormCategoryId by cardFormViewModel.cardFormCategoryId.collectAsStateWithLifecycle()
    val cardFormInsertPosition by cardFormViewModel.cardFormInsertPosition.collectAsStateWithLifecycle()

    val unsplashImageUrl by cardFormViewModel.unsplashImageUrl.collectAsStateWithLifecycle()
    val yandexImageUrl by cardFormViewModel.yandexImageUrl.collectAsStateWithLifecycle()
    val arasaacImageUrl by cardFormViewModel.arasaacImageUrl.collectAsStateWithLifecycle()

    val tempImageForCropping by cardFormViewModel.tempImageForCropping.collectAsStateWithLifecycle()

    // These flags use plain remember and reset to their defaults when the composable is recreated.
    var isSubmitting by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    // Read during composition because stringResource cannot be called inside the collect lambda
    // below.
    val saveFailedMessage = stringResource(R.string.card_save_failed)

    // Keyed on Unit, so collection starts once and lasts as long as this composable. Every event,
    // success or failure, ends the submitting state.
    LaunchedEffect(Unit) {
        cardsViewModel.formEvents.collect { event ->
            isSubmitting = false
            when (event) {
                is CardFormEvent.Saved -> {
                    saveError = null
                    // The shared form is cleared before leaving so that the next open starts
                    // blank. The create-mode category seeding relies on a blank name and a null
                    // image.
                    cardFormViewModel.clearCardForm()
                    navController.popBackStack()
                }
                is CardFormEvent.Failed -> {
                    Log.e("CardFormWrapper", "Не удалось сохранить карточку: ${event.message}")
                    // The raw failure message is only logged. The user sees the localized text.
                    saveError = saveFailedMessage
                }
            }
        }
    }

    var tempImageUri by remember { mutableStateOf<Uri?>(null) }
    var showCropper by remember { mutableStateOf(false) }
    var isPreparingImage by remember { mutableStateOf(false) }

    // Инициализация состояния при открытии формы (create vs edit)
    LaunchedEffect(cardToEdit?.id, initialCategoryId) {
        if (cardToEdit != null) {
            // The guard stops the same card from being reseeded when the effect relaunches, for
            // example after recreation when initializedCardId was restored.
            if (initializedCardId == cardToEdit!!.id) return@LaunchedEffect
            initializedCardId = cardToEdit!!.id
            // Both image URIs are reset first. Otherwise a card without imagePath or thumbPath
            // would inherit the images of the previously edited card.
            cardFormViewModel.updateCardFormOriginalImageUri(null)
            cardFormViewModel.updateCardFormImageUri(null)
            cardFormViewModel.updateCardFormName(cardToEdit!!.name)
            cardFormViewModel.updateCardFormCategoryId(cardToEdit!!.categoryId)
            cardToEdit!!.imagePath?.let { imagePath ->
                val uri = try {
                    // Web URLs are parsed as they are, and local paths go through
                    // createUriFromPath. Any exception leaves the original URI null.
                    if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) imagePath.toUri()
                    else createUriFromPath(context, imagePath)
                } catch (e: Exception) { null }
                cardFormViewModel.updateCardFormOriginalImageUri(uri)
            }
            cardToEdit!!.thumbPath?.let { thumbPath ->
                cardFormViewModel.updateCardFormImageUri(createUriFromPath(context, thumbPath))
            }
        } else if (initialCategoryId != null && cardFormName.isBlank() && cardFormImageUri == null) {
            // Create mode: the initial category is applied only while the form is untouched, so it
            // does not replace a choice made before the effect relaunched.
            cardFormViewModel.updateCardFormCategoryId(initialCategoryId)
        }
    }

    // Process image URL received from Unsplash/Yandex/ARASAAC search
    LaunchedEffect(unsplashImageUrl, yandexImageUrl, arasaacImageUrl) {
        // Only one source is used, in the order Unsplash, Yandex, ARASAAC. If both Unsplash and
        // ARASAAC URLs are set, the Unsplash one is processed and all three are cleared below, so
        // the ARASAAC URL is dropped.
        val imageUrl = unsplashImageUrl ?: yandexImageUrl ?: arasaacImageUrl
        imageUrl?.let { url ->
            try {
                val originalUri = url.toUri()
                
                // Set original image for later cropping
                cardFormViewModel.updateCardFormOriginalImageUri(originalUri)
                // Save image as center-square thumbnail
                isPreparingImage = true
                // A null result gives a null thumbnail URI below, which leaves the form without a
                // cropped image.
                val savedPath = saveCenterSquareImageToInternalStorage(context, originalUri)
                
                // Set as main image (no cropping needed for search images)
                cardFormViewModel.updateCardFormImageUri(savedPath?.let { createUriFromPath(context, it) })
                
                // Clear temporary data, close cropper if open
                tempImageUri = null
                // Search images skip manual cropping, so any pending picked image and an open
                // cropper are discarded.
                showCropper = false
                
                // Clear search image URLs to avoid reprocessing
                cardFormViewModel.setUnsplashImageUrl(null)
                cardFormViewModel.setYandexImageUrl(null)
                cardFormViewModel.setArasaacImageUrl(null)
            } catch (e: Exception) {
                Log.e("CardFormWrapper", "Error parsing image URL: $url", e)
            } finally {
                // Runs after both success and exception, so the preparing indicator is always
                // turned off.
                isPreparingImage = false
            }
        }
    }

    // Handle temporary image queued for cropping
    LaunchedEffect(tempImageForCropping) {
        // This follows the same path as the search handler but has no try block. Clearing the
        // queued image at the end changes the key, and the relaunched effect sees null and stops.
        tempImageForCropping?.let { tempUri ->
            // Set original image for later re-cropping and process it
            cardFormViewModel.updateCardFormOriginalImageUri(tempUri)
            isPreparingImage = true
            val savedPath = saveCenterSquareImageToInternalStorage(context, tempUri)
            cardFormViewModel.updateCardFormImageUri(savedPath?.let { createUriFromPath(context, it) })
            tempImageUri = null
            showCropper = false
            isPreparingImage = false
            // Clear temporary image
            cardFormViewModel.clearTempImageForCropping()
        }
    }

    // onSaveCard passes cardFormImageUri, or tempImageUri when no thumbnail exists yet, as the
    // cropped image. isSubmitting stays true until an event arrives on formEvents.
    CardFormScreen(
        cardToEdit = cardToEdit,
        cardFormName = cardFormName,
        onCardFormNameChange = { cardFormViewModel.updateCardFormName(it) },
        cardFormOriginalImageUri = cardFormOriginalImageUri,
        cardFormImageUri = cardFormImageUri,
        onCardFormImageUriChange = { cardFormViewModel.updateCardFormImageUri(it) },
        tempImageUri = tempImageUri,
        onTempImageUriChange = { uri ->
            tempImageUri = uri
            // Always set the original image URI for future re-cropping
            if (uri != null) {
                // The full picked image is always kept as the original, so a later re-crop starts
                // from it and not from the thumbnail.
                cardFormViewModel.updateCardFormOriginalImageUri(uri)
            }
            // Auto-save if it's not in active cropping mode
            if (uri != null && !showCropper) {
                // With the cropper closed, the centre-square thumbnail is made at once. While
                // cropping, this step is left to onHideCropper.
                isPreparingImage = true
                // Launched in the composition scope, so the work is cancelled if this composable
                // leaves the screen before the save finishes.
                coroutineScope.launch {
                    val savedThumbPath = saveCenterSquareImageToInternalStorage(context, uri)
                    cardFormViewModel.updateCardFormImageUri(savedThumbPath?.let { createUriFromPath(context, it) })
                    tempImageUri = null
                    isPreparingImage = false
                }
            }
        },
        showCropper = showCropper,
        onShowCropperChange = { showCropper = it },
        onStartCropping = { uri ->
            tempImageUri = uri
            showCropper = true
        },
        isEditMode = cardToEdit != null,
        isPreparingImage = isPreparingImage,
        isSubmitting = isSubmitting,
        saveError = saveError,
        onNavigateBack = { navController.popBackStack() },
        onSaveCard = {
            saveError = null
            isSubmitting = true
            cardsViewModel.submitCardForm(
                existingCard = cardToEdit,
                name = cardFormName,
                originalImageUri = cardFormOriginalImageUri,
                croppedImageUri = cardFormImageUri ?: tempImageUri,
                categoryId = cardFormCategoryId,
                insertPosition = cardFormInsertPosition
            )
        },
        onDeleteCard = {
            cardToEdit?.let { card ->
                navController.popBackStack()
                // The screen is popped before the delete callback runs, so the form does not stay
                // open on a card that no longer exists.
                onDeleteCard(card.id)
            }
        },
        onSearchUnsplash = { query -> navController.navigate(Route.UnsplashSearch.withQuery(query)) },
        onSearchYandex = { query -> navController.navigate(Route.YandexSearch.withQuery(query)) },
        onSearchArasaac = { query -> navController.navigate(Route.ArasaacSearch.withQuery(query)) },
        onImageUrlReceived = cardFormViewModel::setArasaacImageUrl,
        categories = categoryEntities,
        cardFormCategoryId = cardFormCategoryId,
        onCardFormCategoryIdChange = { cardFormViewModel.updateCardFormCategoryId(it) },
        cardFormInsertPosition = cardFormInsertPosition,
        onCardFormInsertPositionChange = { cardFormViewModel.updateCardFormInsertPosition(it) },
        onHideCropper = {
            showCropper = false
            // Если есть обрезанное изображение, применить его
            tempImageUri?.let { uri ->
                cardFormViewModel.updateCardFormImageUri(uri)
                // The cropped URI is used directly as the card image without being saved to
                // storage. Clearing it stops the save fallback and the next hide from reusing it.
                tempImageUri = null
            }
        }
    )
}
