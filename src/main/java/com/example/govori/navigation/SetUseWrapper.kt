/*
 * Shows one saved set as the communicator board. The set row is loaded once per set id. The set's
 * cards come from filtering the app's sorted card list through the set's card links, and the cards
 * unavailable in this set are watched alongside. Global settings and selection state come from the
 * passed view models as lifecycle-aware state. The set's own click and disabled-cards values are
 * resolved against the global ones before everything goes to CommunicatorBoard, whose top bar slot
 * is filled by SetUseWrapperTopBar.
 */
package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.example.govori.data.SetEntity
import com.example.govori.data.mappers.toDomainCards
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.screens.BackButtonType
import com.example.govori.ui.screens.resolveSetCardClickBehavior
import com.example.govori.ui.screens.resolveSetShowDisabledCards
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.viewmodel.MainViewModel
import kotlinx.coroutines.flow.combine

/**
 * One set used as the communicator board: its cards, its unavailable cards and its own click,
 * disabled-cards and swipe settings over the global ones; swipes act on this set.
 */
@Composable
fun SetUseWrapper(
    navController: NavHostController,
    setId: Int,
    mainViewModel: MainViewModel,
    selectedCardsViewModel: SelectedCardsViewModel,
    navigationViewModel: NavigationViewModel,
    settingsViewModel: SettingsViewModel,
    categoryViewModel: CategoryViewModel,
) {
    // Starts as null and is read once for each setId. While it is null, both resolvers get null,
    // swipes stay enabled and showAllCards is false.
    val set by produceState<SetEntity?>(null, setId) { value = mainViewModel.setDao.getById(setId) }
    // Remembered per setId so the combined flow is built once per set, not on every recomposition.
    // It emits again whenever the sorted card list or the set's links change.
    val setCards by remember(setId) {
        combine(mainViewModel.sortedCards, mainViewModel.setDao.observeCardIdsForSet(setId)) { cards, ids ->
            val inSet = ids.toSet()
            cards.filter { it.id in inSet }.toDomainCards()
        }
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Also remembered per setId. The board gets an empty list until the first emission, so no card
    // is shown as unavailable while loading.
    val unavailableCardIds by remember(setId) {
        mainViewModel.setDao.getUnavailableCardIdsForSetAsFlow(setId)
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    val categories by categoryViewModel.categories.collectAsStateWithLifecycle()
    val selectedCards by selectedCardsViewModel.selectedCards.collectAsStateWithLifecycle()
    val selectedCategoryId by navigationViewModel.selectedCategoryId.collectAsStateWithLifecycle()
    val cardClickBehavior by settingsViewModel.cardClickBehavior.collectAsStateWithLifecycle()
    val selectedCardsPosition by settingsViewModel.selectedCardsPosition.collectAsStateWithLifecycle()
    val selectedCardsVisibility by settingsViewModel.selectedCardsVisibility.collectAsStateWithLifecycle()
    val removeCardOnSecondClick by settingsViewModel.removeCardOnSecondClick.collectAsStateWithLifecycle()
    val closeCategoryOnCardSelection by settingsViewModel.closeCategoryOnCardSelection.collectAsStateWithLifecycle()
    val showCategoryNavigationPanel by settingsViewModel.showCategoryNavigationPanel.collectAsStateWithLifecycle()
    val backButtonType by settingsViewModel.backButtonType.collectAsStateWithLifecycle()
    val showDisabledCards by settingsViewModel.showDisabledCards.collectAsStateWithLifecycle()
    val cardWidthDp by settingsViewModel.cardWidthDp.collectAsStateWithLifecycle()
    val categoryWidthDp by settingsViewModel.categoryWidthDp.collectAsStateWithLifecycle()
    val ttsInitialized by mainViewModel.ttsHelper.ttsInitialized.collectAsStateWithLifecycle()
    // Kept as a State object rather than unwrapped, because the top bar receives the State itself
    // while the board reads its current value.
    val requirePatternForAdmin = settingsViewModel.requirePatternForAdmin.collectAsStateWithLifecycle()
    val cardsViewModel: CardsViewModel = hiltViewModel()
    // The callback objects are remembered per view model so the board receives the same instances
    // on each recomposition.
    val moveSelectedCard = remember(selectedCardsViewModel) { SetUseWrapperMoveSelectedCard(selectedCardsViewModel) }
    val categoriesViewModel: CategoriesViewModel = hiltViewModel()
    val deleteCard = remember(cardsViewModel) { MainScreenWrapperDeleteCard(cardsViewModel) }
    val deleteCategory = remember(categoriesViewModel) { MainScreenWrapperDeleteCategory(categoriesViewModel) }

    // showAllCards is true only once the set has loaded with showCategoriesOnMainScreen false. The
    // header back arrow is offered only for the HEADER back button type. The top bar's parent id
    // is the selected category's parentId, or null when nothing is selected or the id is not in
    // categories.
    CommunicatorBoard(
        navController = navController,
        mainViewModel = mainViewModel,
        selectedCardsViewModel = selectedCardsViewModel,
        navigationViewModel = navigationViewModel,
        settingsViewModel = settingsViewModel,
        cardsViewModel = cardsViewModel,
        cards = setCards,
        categories = categories,
        selectedCards = selectedCards,
        selectedCategoryId = selectedCategoryId,
        cardClickBehavior = resolveSetCardClickBehavior(set?.clickCardBehavior, cardClickBehavior),
        selectedCardsDisplayPosition = selectedCardsPosition,
        selectedCardsDisplayVisibility = selectedCardsVisibility,
        removeCardOnSecondClick = removeCardOnSecondClick,
        closeCategoryOnCardSelection = closeCategoryOnCardSelection,
        showCategoryNavigationPanel = showCategoryNavigationPanel,
        headerBackAvailable = backButtonType == BackButtonType.HEADER,
        requirePatternForAdmin = requirePatternForAdmin.value,
        canPlaySelected = ttsInitialized,
        unavailableCardIds = unavailableCardIds,
        showUnavailableCards = resolveSetShowDisabledCards(set?.showDisabledCardsOverride, showDisabledCards),
        enableSwipes = set?.enableSwipesOnMain ?: true,
        cardWidthDp = cardWidthDp,
        categoryWidthDp = categoryWidthDp,
        showAllCards = set?.showCategoriesOnMainScreen == false,
        setId = setId,
        onMoveSelectedCard = moveSelectedCard,
        onDeleteCard = deleteCard,
        onDeleteCategory = deleteCategory,
        showAdminEntry = true,
    ) { _, tabletLike, panelVisible ->
        SetUseWrapperTopBar(
            requirePatternForAdmin = requirePatternForAdmin,
            navController = navController,
            navigationViewModel = navigationViewModel,
            selectedCategoryParentId = categories.firstOrNull { it.id == selectedCategoryId }?.parentId,
            tabletLike = tabletLike,
            panelVisible = panelVisible
        )
    }
}
