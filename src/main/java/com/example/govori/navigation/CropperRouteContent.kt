/*
 * Connects the cropper route to the cropper screen. It reads the card id and return route from the
 * back-stack arguments and shows the cropper only while the form view model holds an image URI. A
 * finished crop is first written back to the form state. Then, depending on the return route, a
 * thumbnail save runs in a coroutine, and the user is sent to the return route or back one entry.
 */
package com.example.govori.navigation

import android.net.Uri
import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.ui.screens.CropperScreen
import com.example.govori.viewmodel.MainViewModel
import kotlinx.coroutines.launch

internal class CropperRouteContent(
    val cardFormViewModel: CardFormViewModel,
    val navController: NavHostController,
    val cardsViewModel: CardsViewModel,
    val mainViewModel: MainViewModel
)

@Composable
internal operator fun CropperRouteContent.invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Without a cardId argument the composable returns early and draws nothing.
     */
    val cardId = backStackEntry.arguments?.getString("cardId") ?: return
    /**
     * A missing returnRoute becomes empty, which later makes both callbacks pop the back stack
     * instead of navigating.
     */
    val returnRoute = backStackEntry.arguments?.getString("returnRoute") ?: ""
    val imageUri by cardFormViewModel.cardFormImageUri.collectAsStateWithLifecycle()

    /**
     * While the form has no image URI nothing is composed, so the cropper never opens on a null
     * image.
     */
    imageUri?.let { uri ->
        val handleBack = remember<() -> Unit>(returnRoute, navController) {
            {
                if (returnRoute.isNotEmpty()) {
                    // popUpTo with inclusive removes the existing returnRoute entry before
                    // navigating to it, so the stack does not hold two copies of that screen.
                    navController.navigate(returnRoute) { popUpTo(returnRoute) { inclusive = true } }
                } else {
                    navController.popBackStack()
                }
            }
        }
        // Every captured value is a remember key, so the callback is rebuilt when the card id,
        // route or any collaborator changes and never works on stale values.
        val handleCropComplete = remember<(Uri) -> Unit>(returnRoute, cardId, cardFormViewModel, scope, context, cardsViewModel, mainViewModel, navController) {
            { croppedUri: Uri ->
                Log.d("CropperScreen", "onCropComplete called. ReturnRoute: $returnRoute, CardId: $cardId")
                cardFormViewModel.updateCardFormImageUri(croppedUri)

                // The return route tells which screen opened the cropper: card view, edit form or new card form
                val isFromCardView = returnRoute.contains("/cards/") && !returnRoute.contains("/edit") && !returnRoute.contains("/new")
                // Because the card-view test excludes "/edit", a route such as "/cards/7/edit"
                // matches only this flag; an empty route matches neither and falls to the
                // form-only branch.
                val isFromEditForm = returnRoute.contains("/edit")

                when {
                    isFromCardView -> {
                        Log.d("CropperScreen", "Detected cropping from card view, updating card...")
                        // The save runs in the background, and the navigation below starts without
                        // waiting for it.
                        scope.launch { saveCroppedThumb(context, croppedUri, cardId, cardsViewModel, mainViewModel) }
                    }
                    isFromEditForm -> {
                        Log.d("CropperScreen", "Detected cropping from edit form, auto-saving image...")
                        scope.launch { saveEditedThumb(cardId, context, croppedUri, cardsViewModel, mainViewModel) }
                    }
                    else -> Log.d("CropperScreen", "Detected cropping from new card form, updating form state only")
                }

                // Uses the same return rule as handleBack, so cancelling and finishing leave the
                // back stack in the same shape.
                if (returnRoute.isNotEmpty()) {
                    Log.d("CropperScreen", "Navigating back to: $returnRoute")
                    navController.navigate(returnRoute) { popUpTo(returnRoute) { inclusive = true } }
                } else {
                    navController.popBackStack()
                }
            }
        }
        CropperScreen(imageUri = uri, onBack = handleBack, onCropComplete = handleCropComplete)
    }
}
