/*
 * Shows the detail screen for one card and wires its actions to navigation and view models. The
 * card comes from MainViewModel's sorted card flow, mapped to domain cards. Its set membership is
 * loaded separately through loadCardSets and held in local state. The callbacks navigate to the
 * form, events, jettons and cropper routes, or save appearance changes through CardsViewModel.
 */
package com.example.govori.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetEntity
import com.example.govori.data.mappers.toDomainCards
import com.example.govori.data.mappers.toEntity
import com.example.govori.domain.model.Set
import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.ui.screens.CardScreen
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.utils.createUriFromPath
import com.example.govori.viewmodel.MainViewModel

internal class CardRouteContent(
    private val mainViewModel: MainViewModel,
    private val setViewModel: SetViewModel,
    private val navController: NavHostController,
    private val cardFormViewModel: CardFormViewModel,
    private val cardsViewModel: CardsViewModel,
    private val sets: State<List<SetEntity>>,
    private val categories: State<List<CategoryEntity>>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val ctx = LocalContext.current
        // When the cardId argument is missing, the route returns early and renders nothing.
        val cardId =
            backStackEntry.arguments?.getInt("cardId") ?: return
        val cardsEntities by mainViewModel.sortedCards.collectAsStateWithLifecycle(initialValue = emptyList())
        // The mapping to domain cards reruns only when the entity list changes. The find below
        // runs on every recomposition.
        val domainCards =
            remember(cardsEntities) { cardsEntities.toDomainCards() }
        // While the flow still holds its empty initial list, or has no card with this id, the
        // route renders nothing.
        val card = domainCards.find { it.id == cardId }
            ?: return
        // This starts empty, so the screen first shows no sets until the effect below has finished
        // loading.
        var cardSets by remember { mutableStateOf<List<Set>>(emptyList()) }
        val setsEntities = sets.value
        // Keying on setsEntities restarts the load whenever the sets state emits a new list, so
        // the card's sets stay current after sets change. A restart cancels a load still in
        // progress.
        LaunchedEffect(cardId, setsEntities) {
            cardSets = loadCardSets(mainViewModel, cardId)
        }
        val cats = categories.value
        // CardScreen gets both the card's own sets as entities and the full set list from the sets
        // state.
        val setEntities = cardSets.map { it.toEntity() }
        CardScreen(
            card = card,
            categories = cats,
            setEntities = setEntities,
            setEntitiesDb = sets.value,
            setViewModel = setViewModel,
            onBack = { navController.popBackStack() },
            onEdit = { _ ->
                navController.navigate(
                    Route.CardForm.withId(
                        cardId
                    )
                )
            },
            onEvents = {
                navController.navigate(
                    Route.CardEvents.withId(
                        cardId
                    )
                )
            },
            onJettons = {
                navController.navigate(Route.Jettons.path)
            },
            onCrop = {
                card.imagePath?.let { path ->
                    var uri: Uri? = null
                    // Nothing happens when the card has no imagePath. Any exception while building
                    // the URI leaves uri null, so the crop action then silently does nothing.
                    try {
                        // Remote images are parsed as-is, local paths are resolved to a content URI
                        uri =
                            if (path.startsWith("http://") || path.startsWith("https://")) Uri.parse(path)
                            else createUriFromPath(ctx, path)
                    } catch (_: Exception) {
                    }
                    if (uri != null) {
                        // The image URI is handed over through CardFormViewModel because the
                        // cropper route carries only the card id and a path string.
                        cardFormViewModel.updateCardFormImageUri(uri)
                        // For example, card id 5 gives "/cards/5".
                        val cardPath = "/cards/$cardId"
                        navController.navigate(
                            Route.Cropper.withArgs(
                                cardId,
                                cardPath
                            )
                        )
                    }
                }
            },
            onAppearance = { appearance ->
                cardsViewModel.updateCard(
                    card.copy(
                        bgColor = appearance.bgColor,
                        bgClass = appearance.bgClass,
                        textColor = appearance.textColor,
                        textClass = appearance.textClass,
                        borderWidth = appearance.borderWidth,
                    )
                )
            },
            cardWidthDp = mainViewModel.prefs.cardWidthDp
        )
    }
}
