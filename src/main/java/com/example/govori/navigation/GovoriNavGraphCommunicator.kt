/*
 * Wraps the navigation controller, the view models, two fixed flags and a set of Compose State
 * holders in one object, so the nav graph can render the main communicator screen with a single
 * call. Each call to invoke reads the current value of every State and forwards it, together with
 * the fixed values, to MainScreenWrapper. The two tile widths are the only values changed on the
 * way: when the panel flag is set, they pass through CommunicatorGeometry first. No state is kept
 * between calls beyond what the constructor received.
 */
package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.screens.BackButtonType
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.SelectedCardsDisplayPosition
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.utils.CommunicatorGeometry
import com.example.govori.viewmodel.MainViewModel

/**
 * Composable function object (called directly: an instance passed as a composable function value
 * would fail, as the class cannot implement that type) that reads each State at call time, so the screen recomposes when any
 * of those values changes. The plain values are fixed when the object is built and stay fixed for
 * its lifetime.
 */
internal class GovoriNavGraphCommunicator(
    private val openDialoguesList: () -> Unit,
    private val navController: NavHostController,
    private val mainViewModel: MainViewModel,
    private val selectedCardsViewModel: SelectedCardsViewModel,
    private val navigationViewModel: NavigationViewModel,
    private val settingsViewModel: SettingsViewModel,
    private val categoryViewModel: CategoryViewModel,
    private val setViewModel: SetViewModel,
    private val cards: List<Card>,
    private val showUnavailableCardsInSet: Boolean,
    private val enableSwipesOnMain: Boolean,
    private val categoriesDelegate: State<List<CategoryEntity>>,
    private val selectedCardsDelegate: State<List<Card>>,
    private val selectedCategoryIdDelegate: State<Int?>,
    private val cardClickBehaviorDelegate: State<CardClickBehavior>,
    private val selectedCardsPositionDelegate: State<SelectedCardsDisplayPosition>,
    private val selectedCardsDisplayVisibilityDelegate: State<SelectedCardsDisplayVisibility>,
    private val removeCardOnSecondClickDelegate: State<Boolean>,
    private val closeCategoryOnCardSelectionDelegate: State<Boolean>,
    private val showCategoryNavigationPanelDelegate: State<Boolean>,
    private val backButtonTypeDelegate: State<BackButtonType>,
    private val requirePatternForAdminDelegate: State<Boolean>,
    private val ttsInitializedDelegate: State<Boolean>,
    private val unavailableCardIdsDelegate: State<List<Int>>,
    private val cardWidthDpDelegate: State<Float>,
    private val categoryWidthDpDelegate: State<Float>,
) {

    // Declared as an operator so the nav graph can call the instance like a function,
    // communicator(dialoguesOpen, isDialoguePanel); because it is composable, it can only be
    // called from inside a composition.
    @Composable
    operator fun invoke(dialoguesOpen: Boolean, isDialoguePanel: Boolean) {
        // The two Booleans steer different arguments: isDialoguePanel decides only the width
        // scaling below, while dialoguesOpen is what the wrapper receives as its isDialoguePanel,
        // and it also decides whether the dialogues callback is passed or left null.
        MainScreenWrapper(
            navController = navController,
            mainViewModel = mainViewModel,
            selectedCardsViewModel = selectedCardsViewModel,
            navigationViewModel = navigationViewModel,
            settingsViewModel = settingsViewModel,
            categoryViewModel = categoryViewModel,
            setViewModel = setViewModel,
            cards = cards,
            categories = categoriesDelegate.value,
            selectedCards = selectedCardsDelegate.value,
            selectedCategoryId = selectedCategoryIdDelegate.value,
            cardClickBehavior = cardClickBehaviorDelegate.value,
            selectedCardsDisplayPosition = selectedCardsPositionDelegate.value,
            selectedCardsDisplayVisibility = selectedCardsDisplayVisibilityDelegate.value,
            removeCardOnSecondClick = removeCardOnSecondClickDelegate.value,
            closeCategoryOnCardSelection = closeCategoryOnCardSelectionDelegate.value,
            showCategoryNavigationPanel = showCategoryNavigationPanelDelegate.value,
            backButtonType = backButtonTypeDelegate.value,
            requirePatternForAdmin = requirePatternForAdminDelegate.value,
            ttsInitialized = ttsInitializedDelegate.value,
            unavailableCardIds = unavailableCardIdsDelegate.value,
            showUnavailableCardsInSet = showUnavailableCardsInSet,
            enableSwipesOnMain = enableSwipesOnMain,
            cardWidthDp = if (isDialoguePanel) {
                // In the panel, the stored card width is handed to CommunicatorGeometry and its
                // result is used; the stored setting is not written back, so the next call outside
                // the panel gets the raw width again.
                CommunicatorGeometry.dialoguePanelTileWidthDp(cardWidthDpDelegate.value)
            } else {
                // Outside the panel, the card width reaches the screen exactly as the State holds
                // it.
                cardWidthDpDelegate.value
            },
            categoryWidthDp = if (isDialoguePanel) {
                // Category tiles follow the same rule through the same helper, so card and
                // category widths switch between raw and panel values together.
                CommunicatorGeometry.dialoguePanelTileWidthDp(categoryWidthDpDelegate.value)
            } else {
                // Outside the panel, the category width is passed unchanged.
                categoryWidthDpDelegate.value
            },
            isDialoguePanel = dialoguesOpen,
            onNavigateToDialogues = if (dialoguesOpen) openDialoguesList else null,
        )
    }
}
