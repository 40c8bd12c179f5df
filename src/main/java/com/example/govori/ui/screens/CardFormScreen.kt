/*
 * Creates or edits a card while holding almost none of the card's data itself. Name, image URIs,
 * category, insert position and cropper visibility are hoisted to the caller and come back as
 * parameters. The screen keeps only dialog flags and the pending camera URI. A picked image goes
 * to onTempImageUriChange. Whenever showCropper is set and a temp URI exists, the cropper replaces
 * the form, and a finished crop becomes the card image. Save and delete only call the caller's
 * callbacks, and isPreparingImage and isSubmitting disable controls while that work runs. The
 * source, link and delete dialogs are drawn after the Scaffold, so they overlay the form.
 */
package com.example.govori.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.DeleteCardConfirmationDialog
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.utils.InsertPosition
import com.example.govori.utils.Strings
import com.example.govori.utils.createUriFromPath
import com.example.govori.utils.rememberCameraPermissionHandler
import java.io.File

/**
 * Create or edit a card: picture, name, category, insert position (new cards only), save, delete
 * (edit only).
 *
 * A picture from the gallery, the camera or a link becomes a centre-square thumbnail at once (the
 * wrapper does that); "crop" then opens [CropperScreen] on the original, and its square becomes
 * the card's picture. Searches open their screens with the card's name as the query.
 */
@Composable
fun CardFormScreen(
    cardToEdit: Card?,
    cardFormName: String,
    onCardFormNameChange: (String) -> Unit,
    cardFormOriginalImageUri: Uri?,
    cardFormImageUri: Uri?,
    onCardFormImageUriChange: (Uri?) -> Unit,
    tempImageUri: Uri?,
    onTempImageUriChange: (Uri?) -> Unit,
    showCropper: Boolean,
    onShowCropperChange: (Boolean) -> Unit,
    onStartCropping: (Uri) -> Unit,
    isEditMode: Boolean,
    isPreparingImage: Boolean,
    isSubmitting: Boolean,
    saveError: String?,
    onNavigateBack: () -> Unit,
    onSaveCard: () -> Unit,
    onDeleteCard: () -> Unit,
    onSearchUnsplash: (String?) -> Unit,
    onSearchYandex: (String?) -> Unit,
    onSearchArasaac: (String?) -> Unit,
    onImageUrlReceived: (String?) -> Unit,
    categories: List<CategoryEntity>,
    cardFormCategoryId: Int?,
    onCardFormCategoryIdChange: (Int?) -> Unit,
    cardFormInsertPosition: InsertPosition,
    onCardFormInsertPositionChange: (InsertPosition) -> Unit,
    onHideCropper: () -> Unit,
) {
    // The context supplies cacheDir and is needed to build the shared URI for camera photos.
    val context = LocalContext.current
    // The dialog and menu flags use plain remember, so they reset when the activity is recreated.
    var showSourceDialog by remember { mutableStateOf(false) }
    var showUrlDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var positionExpanded by remember { mutableStateOf(false) }
    // This is saveable because the activity may be recreated while the camera app is open. Without
    // it, the TakePicture result would arrive with no record of which URI the photo was written
    // to.
    val pendingPhoto = rememberSaveable { mutableStateOf<Uri?>(null) }

    // GetContent returns null when the user cancels. Only a real URI is forwarded, so cancelling
    // keeps the current temp image.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(onTempImageUriChange)
    }
    // TakePicture reports only success or failure; the image itself sits at the URI given to
    // launch, so it is read back from pendingPhoto. On failure nothing changes.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) pendingPhoto.value?.let(onTempImageUriChange)
    }
    // The photo goes to a fresh file in cacheDir, shared through the app's FileProvider.
    val takePhoto = rememberCameraPermissionHandler(context) {
        // createTempFile adds a unique middle part, so every photo gets its own file, such as
        // card_photo_<digits>.jpg.
        val file = File.createTempFile("card_photo_", ".jpg", context.cacheDir)
        val uri = createUriFromPath(context, file.absolutePath)
        // The URI is stored before launching so that the result callback can find it.
        pendingPhoto.value = uri
        cameraLauncher.launch(uri)
    }
    // Searches get null instead of an empty query. For example, "  " becomes null and " кот "
    // becomes "кот".
    val searchQuery = cardFormName.trim().takeIf { it.isNotEmpty() }

    // Both conditions are required: if showCropper is set but tempImageUri is null, the normal
    // form is shown instead.
    if (showCropper && tempImageUri != null) {
        // Back and complete both clear the temp URI, but only complete sets the card image. Back
        // hides the cropper through onShowCropperChange(false), while complete uses onHideCropper.
        CropperScreen(
            imageUri = tempImageUri,
            onBack = {
                onTempImageUriChange(null)
                onShowCropperChange(false)
            },
            onCropComplete = { cropped ->
                onCardFormImageUriChange(cropped)
                onTempImageUriChange(null)
                onHideCropper()
            }
        )
        // The early return also skips the dialogs below. Their flags are kept but are not drawn
        // while cropping.
        return
    }

    Scaffold(
        topBar = {
            GovoriTopBar(
                title = stringResource(if (isEditMode) Strings.CardForm.editTitle else Strings.CardForm.addTitle),
                onBack = onNavigateBack,
                backTestTag = "cardFormBackButton"
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Tapping the picture opens the same source dialog as the button next to it. Both are
            // disabled while an image is being prepared.
            Box(
                modifier = Modifier
                    .size(160.dp)
                    .align(Alignment.CenterHorizontally)
                    .clip(MaterialTheme.shapes.medium)
                    .clickable(enabled = !isPreparingImage) { showSourceDialog = true }
                    .testTag("cardFormImage"),
                contentAlignment = Alignment.Center
            ) {
                // The progress indicator comes first, so it replaces any existing picture while a
                // new one is prepared.
                when {
                    isPreparingImage -> CircularProgressIndicator()
                    // Crop scaling fills the whole 160dp square without letterboxing.
                    cardFormImageUri != null -> AsyncImage(
                        model = cardFormImageUri,
                        contentDescription = stringResource(Strings.CardForm.selectedImageDesc),
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                    else -> Icon(
                        Icons.Filled.AddPhotoAlternate,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.align(Alignment.CenterHorizontally)) {
                OutlinedButton(
                    onClick = { showSourceDialog = true },
                    enabled = !isPreparingImage,
                    modifier = Modifier.testTag("cardFormPickImageButton")
                ) { Text("Изображение") }
                // Cropping starts from the original picture when there is one, not the thumbnail,
                // and falls back to the current card image. When both are null the crop button is
                // disabled.
                val cropSource = cardFormOriginalImageUri ?: cardFormImageUri
                OutlinedButton(
                    onClick = { cropSource?.let(onStartCropping) },
                    enabled = cropSource != null && !isPreparingImage,
                    modifier = Modifier.testTag("cardFormCropButton")
                ) { Text(stringResource(Strings.CardForm.cropDesc)) }
            }
            // The name also feeds searchQuery, so editing it changes what the search screens
            // receive.
            OutlinedTextField(
                value = cardFormName,
                onValueChange = onCardFormNameChange,
                label = { Text(stringResource(Strings.CardForm.nameHint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("cardNameField")
            )
            // cardFormCategoryId may be null; noneLabel is the text the picker gets for that case.
            CategoryPicker(
                label = stringResource(Strings.CardForm.categoryLabel),
                noneLabel = stringResource(Strings.CardForm.noCategory),
                categories = categories,
                selectedId = cardFormCategoryId,
                onSelect = onCardFormCategoryIdChange,
                testTag = "cardCategorySelector",
                modifier = Modifier.fillMaxWidth()
            )
            // The insert position is offered only for new cards; editing never changes a card's
            // place.
            if (!isEditMode) {
                // Picking a position also collapses the menu, which is local state here.
                InsertPositionSelector(
                    insertPosition = cardFormInsertPosition,
                    expanded = positionExpanded,
                    onExpandedChange = { positionExpanded = it },
                    onInsertPositionChange = {
                        onCardFormInsertPositionChange(it)
                        positionExpanded = false
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // A non-null saveError appears just above the save button.
            saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Save is disabled while submitting or preparing, so it cannot start twice or run
            // before the picture is ready.
            Button(
                onClick = onSaveCard,
                enabled = !isSubmitting && !isPreparingImage,
                modifier = Modifier.fillMaxWidth().testTag("saveCardButton")
            ) {
                // A small indicator replaces the label while the save runs.
                if (isSubmitting) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text(stringResource(Strings.Actions.save))
            }
            if (isEditMode) {
                // This button only opens the confirmation dialog; onDeleteCard runs from that
                // dialog. It is disabled during a submit.
                OutlinedButton(
                    onClick = { showDeleteDialog = true },
                    enabled = !isSubmitting,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    modifier = Modifier.fillMaxWidth().testTag("deleteCardButton")
                ) { Text(stringResource(Strings.Actions.delete)) }
            }
        }
    }

    if (showSourceDialog) {
        // pick closes the source dialog before running the chosen action, so the dialog does not
        // stay open behind a launcher, a search screen or the link dialog.
        val pick: (() -> Unit) -> Unit = { action ->
            showSourceDialog = false
            action()
        }
        // confirmButton is empty because each option acts on its own tap.
        AlertDialog(
            onDismissRequest = { showSourceDialog = false },
            title = { Text("Изображение") },
            text = {
                Column {
                    ImageSourceOption(stringResource(Strings.CardForm.galleryOption), "imageSourceGallery") { pick { galleryLauncher.launch("image/*") } }
                    // takePhoto already has the () -> Unit shape, so it is passed to pick
                    // directly.
                    ImageSourceOption(stringResource(Strings.CardForm.cameraOption), "imageSourceCamera") { pick(takePhoto) }
                    // This and the next two searches receive searchQuery, which is null when the
                    // name is blank.
                    ImageSourceOption(stringResource(Strings.CardForm.arasaacOption), "imageSourceArasaac") { pick { onSearchArasaac(searchQuery) } }
                    ImageSourceOption(stringResource(Strings.CardForm.unsplashOption), "imageSourceUnsplash") { pick { onSearchUnsplash(searchQuery) } }
                    ImageSourceOption(stringResource(Strings.CardForm.yandexOption), "imageSourceYandex") { pick { onSearchYandex(searchQuery) } }
                    // The link entry opens a second dialog, and the source dialog closes first.
                    ImageSourceOption("По ссылке", "imageSourceUrl") { pick { showUrlDialog = true } }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showSourceDialog = false }) { Text(stringResource(Strings.Actions.cancel)) } }
        )
    }

    if (showUrlDialog) {
        // This remember sits inside the if, so the field leaves composition when the dialog closes
        // and starts empty each time it reopens.
        var url by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showUrlDialog = false },
            title = { Text("Изображение по ссылке") },
            text = {
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    placeholder = { Text("https://…") },
                    singleLine = true,
                    modifier = Modifier.testTag("imageUrlField")
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showUrlDialog = false
                        onImageUrlReceived(url.trim())
                    },
                    enabled = url.trim().startsWith("http://") || url.trim().startsWith("https://"),
                    modifier = Modifier.testTag("imageUrlConfirmButton")
                ) { Text(stringResource(Strings.Actions.ok)) }
            },
            dismissButton = { TextButton(onClick = { showUrlDialog = false }) { Text(stringResource(Strings.Actions.cancel)) } }
        )
    }

    // The dialog needs cardToEdit for the name it shows. Confirming closes the dialog before
    // calling onDeleteCard.
    if (showDeleteDialog && cardToEdit != null) {
        DeleteCardConfirmationDialog(
            cardName = cardToEdit.name,
            onConfirm = {
                showDeleteDialog = false
                onDeleteCard()
            },
            onDismiss = { showDeleteDialog = false }
        )
    }
}

/**
 * One full-width row in the source dialog, carrying its own test tag.
 */
@Composable
private fun ImageSourceOption(label: String, tag: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag(tag)) {
        // The Text fills the button width, so labels line up at the start instead of being
        // centred.
        Text(label, modifier = Modifier.fillMaxWidth())
    }
}
