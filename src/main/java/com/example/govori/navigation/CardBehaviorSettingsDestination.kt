/*
 * Connects the card behavior settings screen to SettingsViewModel, NavigationViewModel and the
 * navigation controller. Part of the displayed values arrive as State objects through the
 * constructor and are read with value. The rest are collected inside invoke from settingsViewModel
 * flows with collectAsStateWithLifecycle, which stops collecting while the lifecycle is below
 * STARTED. Almost every change callback forwards its argument straight to a settingsViewModel
 * method. The two size-adjust callbacks first record a target in navigationViewModel and only then
 * navigate to the main route, so the target is already set when the navigation is issued.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.screens.CardBehaviorSettingsScreen
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.ui.screens.SelectedCardsDisplayPosition
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility
import com.example.govori.ui.theme.ThemeMode

/**
 * Навигационный destination для экрана настроек Card behavior.
 */
internal class CardBehaviorSettingsDestination(
    private val settingsViewModel: SettingsViewModel,
    private val navigationViewModel: NavigationViewModel,
    private val navController: NavHostController,
    private val cardClickBehaviorState: State<CardClickBehavior>,
    private val selectedCardsPositionState: State<SelectedCardsDisplayPosition>,
    private val selectedCardsDisplayVisibilityState: State<SelectedCardsDisplayVisibility>,
    private val groupShowDisabledCardsState: State<Boolean>,
    private val removeCardOnSecondClickState: State<Boolean>,
    private val closeCategoryOnCardSelectionState: State<Boolean>,
    private val showCategoryNavigationPanelState: State<Boolean>,
    private val cardSortMethodState: State<CardSortMethod>,
    private val showStatusBarState: State<Boolean>,
    private val showNavigationBarState: State<Boolean>,
    private val themeModeState: State<ThemeMode>
) {
    /**
     * Being an operator invoke, an instance is called like a composable function, for example
     * destination(scope, entry), which fits the signature of an animated route content lambda.
     * Each value read from a constructor State during composition subscribes this call to that
     * state. A change in any of them recomposes the screen with the new argument. The screen holds
     * no copy of its own, so a toggle shows up on screen only after the view model updates the
     * matching state or flow.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Each collectAsStateWithLifecycle call here is a composable call remembered by its
        // position in the argument list. It runs on every recomposition, so new flow-backed
        // settings need no constructor parameter. Most setters are passed as bound references, and
        // a few are wrapped in lambdas with the same effect. The Telegram callback hands enabled,
        // token and chat ids to the view model together in one call rather than field by field.
        // Both size-adjust callbacks differ only in the target, CATEGORIES or CARDS. Back pops one
        // entry off the navigation stack.
        CardBehaviorSettingsScreen(
            cardClickBehavior = cardClickBehaviorState.value,
            onCardClickBehaviorChange = settingsViewModel::onCardClickBehaviorChanged,
            selectedCardsPosition = selectedCardsPositionState.value,
            onSelectedCardsPositionChange = settingsViewModel::onSelectedCardsPositionChanged,
            selectedCardsDisplayVisibility = selectedCardsDisplayVisibilityState.value,
            onSelectedCardsDisplayVisibilityChange = settingsViewModel::onSelectedCardsVisibilityChanged,
            groupShowDisabledCards = groupShowDisabledCardsState.value,
            onGroupShowDisabledCardsChange = settingsViewModel::updateShowDisabledCards,
            cardsScrollByScreen = settingsViewModel.cardsScrollByScreen.collectAsStateWithLifecycle().value,
            onCardsScrollByScreenChange = settingsViewModel::updateCardsScrollByScreen,
            backButtonType = settingsViewModel.backButtonType.collectAsStateWithLifecycle().value,
            onBackButtonTypeChange = { settingsViewModel.onBackButtonTypeChanged(it) },
            removeCardOnSecondClick = removeCardOnSecondClickState.value,
            onRemoveCardOnSecondClickChange = settingsViewModel::onRemoveCardOnSecondClickChanged,
            closeCategoryOnCardSelection = closeCategoryOnCardSelectionState.value,
            onCloseCategoryOnCardSelectionChange = settingsViewModel::onCloseCategoryOnCardSelectionChanged,
            clearSelectedCardsOnPlay = settingsViewModel.clearSelectedCardsOnPlay.collectAsStateWithLifecycle().value,
            onClearSelectedCardsOnPlayChange = settingsViewModel::onClearSelectedCardsOnPlayChanged,
            useAiPhraseGeneration = settingsViewModel.useAiPhraseGeneration.collectAsStateWithLifecycle().value,
            onUseAiPhraseGenerationChange = settingsViewModel::onUseAiPhraseGenerationChanged,
            showCategoryNavigationPanel = showCategoryNavigationPanelState.value,
            onShowCategoryNavigationPanelChange = settingsViewModel::onShowCategoryNavigationPanelChanged,
            cardSortMethod = cardSortMethodState.value,
            onCardSortMethodChange = settingsViewModel::onCardSortMethodChanged,
            showStatusBar = showStatusBarState.value,
            onShowStatusBarChange = settingsViewModel::onShowStatusBarChanged,
            showNavigationBar = showNavigationBarState.value,
            onShowNavigationBarChange = settingsViewModel::onShowNavigationBarChanged,
            themeMode = themeModeState.value,
            onThemeModeChange = { settingsViewModel.updateThemeMode(it) },
            cardWidthDp = settingsViewModel.cardWidthDp.collectAsStateWithLifecycle().value,
            onCardWidthDpChange = { settingsViewModel.setCardWidthDp(it) },
            cardSpacingH = settingsViewModel.cardSpacingH.collectAsStateWithLifecycle().value,
            onCardSpacingHChange = { settingsViewModel.setCardSpacingH(it) },
            cardSpacingV = settingsViewModel.cardSpacingV.collectAsStateWithLifecycle().value,
            onCardSpacingVChange = { settingsViewModel.setCardSpacingV(it) },
            categoryWidthDp = settingsViewModel.categoryWidthDp.collectAsStateWithLifecycle().value,
            onCategoryWidthDpChange = { settingsViewModel.setCategoryWidthDp(it) },
            categorySpacingH = settingsViewModel.categorySpacingH.collectAsStateWithLifecycle().value,
            onCategorySpacingHChange = { settingsViewModel.setCategorySpacingH(it) },
            categorySpacingV = settingsViewModel.categorySpacingV.collectAsStateWithLifecycle().value,
            onCategorySpacingVChange = { settingsViewModel.setCategorySpacingV(it) },
            communicatorTgEnabled = settingsViewModel.communicatorTgEnabled.collectAsStateWithLifecycle().value,
            communicatorTgBotToken = settingsViewModel.communicatorTgBotToken.collectAsStateWithLifecycle().value,
            communicatorTgChatIds = settingsViewModel.communicatorTgChatIds.collectAsStateWithLifecycle().value,
            onUpdateCommunicatorTelegramSettings = { enabled, token, ids ->
                settingsViewModel.updateCommunicatorTelegramSettings(enabled, token, ids)
            },
            onNavigateToCategoriesSizeAdjust = {
                navigationViewModel.startSizeAdjust(NavigationViewModel.SizeAdjustTarget.CATEGORIES)
                navController.navigate(Route.Main.path)
            },
            onNavigateToCardsSizeAdjust = {
                navigationViewModel.startSizeAdjust(NavigationViewModel.SizeAdjustTarget.CARDS)
                navController.navigate(Route.Main.path)
            },
            onBack = { navController.popBackStack() }
        )
    }
}
