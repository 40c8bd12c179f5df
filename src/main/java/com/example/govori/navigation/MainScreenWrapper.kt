/*
 * Draws the communicator board: the grid of categories and cards, the panel of selected cards, a
 * top bar supplied by the caller, and an overlay for adjusting sizes. MainScreenWrapper maps its
 * settings onto CommunicatorBoard, obtains the card and category view models, and picks the top
 * bar. CommunicatorBoard turns the current category into a back action, routes card taps through
 * resolvePrimaryCardAction, and applies set-membership and availability swipes to the set given as
 * setId. Set actions on a category use every card in its subtree, found by cardIdsInCategoryTree.
 * Sizes and spacings are read from settings flows and written back from the overlay.
 */
package com.example.govori.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.presentation.viewmodel.SetsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.composables.SizeAdjustOverlay
import com.example.govori.ui.composables.sizeAdjustPreviewCards
import com.example.govori.ui.screens.BackButtonType
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.CategoryGridScreen
import com.example.govori.ui.screens.PrimaryCardAction
import com.example.govori.ui.screens.SelectedCardsDisplayPosition
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility.ALWAYS
import com.example.govori.ui.screens.resolvePrimaryCardAction
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.utils.CommunicatorGeometry
import com.example.govori.utils.playConfiguredSpeech
import com.example.govori.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * The communicator board of the main route (and of the feed and conversation panels): the
 * active set's cards, with swipes acting on that set.
 */
@Composable
fun MainScreenWrapper(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    selectedCardsViewModel: SelectedCardsViewModel,
    navigationViewModel: NavigationViewModel,
    settingsViewModel: SettingsViewModel,
    categoryViewModel: CategoryViewModel,
    setViewModel: SetViewModel,
    cards: List<Card>,
    categories: List<CategoryEntity>,
    selectedCards: List<Card>,
    selectedCategoryId: Int?,
    cardClickBehavior: CardClickBehavior,
    selectedCardsDisplayPosition: SelectedCardsDisplayPosition,
    selectedCardsDisplayVisibility: SelectedCardsDisplayVisibility,
    removeCardOnSecondClick: Boolean,
    closeCategoryOnCardSelection: Boolean,
    showCategoryNavigationPanel: Boolean,
    backButtonType: BackButtonType,
    requirePatternForAdmin: Boolean,
    ttsInitialized: Boolean,
    unavailableCardIds: List<Int>,
    showUnavailableCardsInSet: Boolean,
    enableSwipesOnMain: Boolean,
    cardWidthDp: Float,
    categoryWidthDp: Float,
    isDialoguePanel: Boolean,
    onNavigateToDialogues: (() -> Unit)?,
) {
    // Null means no active set, which later turns every set action into a no-op.
    val activeSetId by setViewModel.activeSetId.collectAsStateWithLifecycle()
    val showCategoriesOnMain by settingsViewModel.showCategoriesOnMain.collectAsStateWithLifecycle()
    // hiltViewModel scopes these to the nearest ViewModelStoreOwner, normally the navigation back
    // stack entry, so they live as long as that entry.
    val cardsViewModel: CardsViewModel = hiltViewModel()
    val categoriesViewModel: CategoriesViewModel = hiltViewModel()
    // Each wrapper is remembered per view model instance, so CommunicatorBoard receives the same
    // callback object across recompositions until the view model changes.
    val moveSelectedCard = remember(selectedCardsViewModel) { MainScreenWrapperAltMoveSelectedCard(selectedCardsViewModel) }
    val deleteCard = remember(cardsViewModel) { MainScreenWrapperDeleteCard(cardsViewModel) }
    val deleteCategory = remember(categoriesViewModel) { MainScreenWrapperDeleteCategory(categoriesViewModel) }
    // Mapping rules: the header back control is allowed only on the dialogue panel with the HEADER
    // back type, playback needs TTS to be initialised, and all cards are shown when categories are
    // not shown on main.
    CommunicatorBoard(
        navController = navController,
        mainViewModel = mainViewModel,
        selectedCardsViewModel = selectedCardsViewModel,
        navigationViewModel = navigationViewModel,
        settingsViewModel = settingsViewModel,
        cardsViewModel = cardsViewModel,
        cards = cards,
        categories = categories,
        selectedCards = selectedCards,
        selectedCategoryId = selectedCategoryId,
        cardClickBehavior = cardClickBehavior,
        selectedCardsDisplayPosition = selectedCardsDisplayPosition,
        selectedCardsDisplayVisibility = selectedCardsDisplayVisibility,
        removeCardOnSecondClick = removeCardOnSecondClick,
        closeCategoryOnCardSelection = closeCategoryOnCardSelection,
        showCategoryNavigationPanel = showCategoryNavigationPanel,
        headerBackAvailable = isDialoguePanel && backButtonType == BackButtonType.HEADER,
        requirePatternForAdmin = requirePatternForAdmin,
        canPlaySelected = ttsInitialized,
        unavailableCardIds = unavailableCardIds,
        showUnavailableCards = showUnavailableCardsInSet,
        enableSwipes = enableSwipesOnMain,
        cardWidthDp = cardWidthDp,
        categoryWidthDp = categoryWidthDp,
        showAllCards = !showCategoriesOnMain,
        setId = activeSetId,
        onMoveSelectedCard = moveSelectedCard,
        onDeleteCard = deleteCard,
        onDeleteCategory = deleteCategory,
        showAdminEntry = isDialoguePanel,
    ) { headerBack, tabletLike, panelVisible ->
        // The embedded panels (feed, conversation) have no top bar of their own.
        if (isDialoguePanel) {
            // headerBack is non-null only when the header is allowed to hold back, the category
            // navigation panel setting is on, and a category is open; otherwise the content
            // variant is drawn.
            if (headerBack != null) {
                MainScreenWrapperTopBar(
                    requirePatternForAdmin = requirePatternForAdmin,
                    navController = navController,
                    navigationViewModel = navigationViewModel,
                    selectedCategoryParentId = categories.firstOrNull { it.id == selectedCategoryId }?.parentId,
                    showAdminMenu = true,
                    tabletLike = tabletLike,
                    panelVisible = panelVisible
                )
            } else {
                MainScreenWrapperContent(
                    showAdminMenu = true,
                    tabletLike = tabletLike,
                    panelVisible = panelVisible,
                    navController = navController,
                    requirePatternForAdmin = requirePatternForAdmin,
                    onOpenMessengerHome = onNavigateToDialogues
                )
            }
        }
    }
}

/**
 * The board both wrappers draw: the top bar, the grid with the selected-cards panel, card taps by
 * CardClickPolicy, swipes on the cards of [setId] and the size-adjust overlay. [topBar] gets the
 * header back action (when the back control belongs in the header), whether the screen is
 * tablet-sized and whether the selected-cards panel is showing.
 */
@Composable
internal fun CommunicatorBoard(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    selectedCardsViewModel: SelectedCardsViewModel,
    navigationViewModel: NavigationViewModel,
    settingsViewModel: SettingsViewModel,
    cardsViewModel: CardsViewModel,
    cards: List<Card>,
    categories: List<CategoryEntity>,
    selectedCards: List<Card>,
    selectedCategoryId: Int?,
    cardClickBehavior: CardClickBehavior,
    selectedCardsDisplayPosition: SelectedCardsDisplayPosition,
    selectedCardsDisplayVisibility: SelectedCardsDisplayVisibility,
    removeCardOnSecondClick: Boolean,
    closeCategoryOnCardSelection: Boolean,
    showCategoryNavigationPanel: Boolean,
    headerBackAvailable: Boolean,
    requirePatternForAdmin: Boolean,
    canPlaySelected: Boolean,
    unavailableCardIds: List<Int>,
    showUnavailableCards: Boolean,
    enableSwipes: Boolean,
    cardWidthDp: Float,
    categoryWidthDp: Float,
    showAllCards: Boolean,
    setId: Int?,
    onMoveSelectedCard: (Int, Int) -> Unit,
    onDeleteCard: (Int) -> Unit,
    onDeleteCategory: (Int) -> Unit,
    showAdminEntry: Boolean,
    topBar: @Composable (headerBack: (() -> Unit)?, tabletLike: Boolean, panelVisible: Boolean) -> Unit,
) {
    val setsViewModel: SetsViewModel = hiltViewModel()
    val audioPlayback by selectedCardsViewModel.audioPlayback.collectAsStateWithLifecycle()
    val phraseWarning by selectedCardsViewModel.phraseGenerationWarning.collectAsStateWithLifecycle()
    val selectedCardsSizeDp by settingsViewModel.selectedCardsSizeDp.collectAsStateWithLifecycle()
    val cardSpacingH by settingsViewModel.cardSpacingH.collectAsStateWithLifecycle()
    val cardSpacingV by settingsViewModel.cardSpacingV.collectAsStateWithLifecycle()
    val categorySpacingH by settingsViewModel.categorySpacingH.collectAsStateWithLifecycle()
    val categorySpacingV by settingsViewModel.categorySpacingV.collectAsStateWithLifecycle()
    val isSizeAdjustMode by navigationViewModel.isSizeAdjustMode.collectAsStateWithLifecycle()
    val sizeAdjustTarget by navigationViewModel.sizeAdjustTarget.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // The selected category's parent, or null when none is selected, the id is not in the list, or
    // the category sits at the top level.
    val parentCategoryId = categories.firstOrNull { it.id == selectedCategoryId }?.parentId
    // Going up sets the parent as the selected category: from a category whose parentId is 2 it
    // opens 2, and from a top-level category it returns to the root.
    val goUp: (() -> Unit)? = if (selectedCategoryId != null) {
        { navigationViewModel.setSelectedCategory(parentCategoryId) }
    } else {
        null
    }
    // System back is intercepted only while a category is open; at the root it falls through to
    // normal navigation.
    BackHandler(enabled = goUp != null) { goUp?.invoke() }
    // The visible back control is shown as the setting asks: in the header, or as the first tile.
    val backControl = goUp?.takeIf { showCategoryNavigationPanel }
    // panelVisible follows the cards this call returns, not the raw selectedCards, so the
    // size-adjust mode affects whether the panel shows.
    val shownCards = sizeAdjustPreviewCards(selectedCards, isSizeAdjustMode)
    val panelVisible = selectedCardsDisplayVisibility == ALWAYS || shownCards.isNotEmpty()
    // Tablet layout is chosen from the smallest screen width, so it does not change with rotation.
    val tabletLike = LocalConfiguration.current.smallestScreenWidthDp >= CommunicatorGeometry.TABLET_SMALLEST_WIDTH_DP
    // When the pattern is required, the pattern-lock route is opened instead of going straight to
    // admin.
    val openAdmin = {
        navController.navigate(if (requirePatternForAdmin) Route.PatternLock.path else Route.Admin.path)
    }

    // Passes both the backend and the local speech paths; playConfiguredSpeech decides which ones
    // run, given whether backend voice is enabled.
    val speakCard: suspend (Card) -> Unit = { card ->
        playConfiguredSpeech(
            useBackendVoice = mainViewModel.syncService.isYandexSpeechEnabled(),
            synthesizeBackendAudio = { fetchCardAudioUrl(mainViewModel, card) },
            playBackendAudio = { url, onComplete, onFailed ->
                mainViewModel.ttsHelper.playAudioUrl(url, card.name, onComplete = onComplete, onFailed = onFailed)
            },
            speakLocally = { onComplete -> mainViewModel.ttsHelper.speak(card.name, onComplete = onComplete) }
        )
    }
    // The action depends on the click behaviour setting and the card's eventLink, and usage is
    // tracked only when that action asks for it.
    val onCardClick: (Card) -> Unit = { card ->
        val action = resolvePrimaryCardAction(cardClickBehavior, card.eventLink)
        if (action.tracksUsageOnTap) selectedCardsViewModel.trackCardUsage(card.id)
        if (action == PrimaryCardAction.ADD_TO_SELECTED) {
            // removeCardOnSecondClick is passed through, so selectCard decides what tapping an
            // already selected card does.
            selectedCardsViewModel.selectCard(card, removeCardOnSecondClick)
            // Closing here jumps to the root, not to the parent as goUp would.
            if (closeCategoryOnCardSelection && selectedCategoryId != null) {
                navigationViewModel.setSelectedCategory(null)
            }
        } else {
            // Any other action speaks the card first and then lets navigateAfterSpeech decide
            // where to go, opening jettons only for PLAY_AND_OPEN_JETTONS.
            scope.launch {
                navigateAfterSpeech(
                    onSpeechComplete = { speakCard(card) },
                    shouldOpenJettons = action == PrimaryCardAction.PLAY_AND_OPEN_JETTONS,
                    navController = navController
                )
            }
        }
    }
    // A category's set actions act on the cards of its whole subtree shown on the board.
    val treeCardIds: (Int) -> List<Int> = { categoryId -> cardIdsInCategoryTree(categoryId, categories, cards) }
    // Built once per composition so the category toggle can test membership in constant time.
    val unavailableSet = unavailableCardIds.toSet()

    // A Box, so the size-adjust overlay drawn after the Column stacks above the board.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The back control goes either to the top bar (when the header may hold it) or to the
            // grid's onBack tile, never to both.
            topBar(backControl?.takeIf { headerBackAvailable }, tabletLike, panelVisible)
            // weight(1f) gives the grid all the height left under the top bar.
            CategoryGridScreen(
                categories = categories,
                cards = cards,
                selectedCategoryId = selectedCategoryId,
                tileWidth = cardWidthDp.dp,
                categoryTileWidth = categoryWidthDp.dp,
                horizontalSpacing = cardSpacingH.dp,
                verticalSpacing = cardSpacingV.dp,
                onCategorySelected = { navigationViewModel.setSelectedCategory(it) },
                onCardClick = onCardClick,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = categorySpacingH.dp, vertical = categorySpacingV.dp),
                selectedCards = shownCards,
                onClearSelected = { selectedCardsViewModel.clearSelectedCards() },
                onSpeakSelected = { selectedCardsViewModel.playSelected() },
                onSelectedCardClick = { card -> scope.launch { speakCard(card) } },
                onMoveSelectedCard = onMoveSelectedCard,
                showSpeakButton = canPlaySelected,
                selectedCardsPosition = selectedCardsDisplayPosition,
                selectedCardsVisibility = selectedCardsDisplayVisibility,
                clickBehavior = cardClickBehavior,
                selectedCardsSizeDp = selectedCardsSizeDp,
                audioPlayback = audioPlayback,
                selectedCardsMessage = phraseWarning,
                // On a tablet the admin menu moves from the top bar into the visible panel.
                onPanelMenuClick = if (showAdminEntry && tabletLike && panelVisible) openAdmin else null,
                onBack = backControl?.takeUnless { headerBackAvailable },
                showAllCards = showAllCards,
                unavailableCardIds = unavailableCardIds,
                showDisabledCards = showUnavailableCards,
                enableSwipes = enableSwipes,
                isSetContextActive = setId != null,
                canEditSetMembership = setId != null,
                onAddCardToActiveSet = { cardId -> setId?.let { setsViewModel.addCardToSet(it, cardId) } },
                onRemoveCardFromActiveSet = { cardId -> setId?.let { setsViewModel.removeCardFromSet(it, cardId) } },
                onToggleCardAvailability = { cardId -> setId?.let { setsViewModel.toggleCardAvailabilityInSet(it, cardId) } },
                onToggleCardGlobalAvailability = { cardId ->
                    cards.firstOrNull { it.id == cardId }?.let { cardsViewModel.setCardGlobalAvailability(cardId, !it.unavailableNow) }
                },
                onAddCategoryToActiveSet = { categoryId ->
                    setId?.let { set -> treeCardIds(categoryId).forEach { setsViewModel.addCardToSet(set, it) } }
                },
                onRemoveCategoryFromActiveSet = { categoryId ->
                    setId?.let { set -> treeCardIds(categoryId).forEach { setsViewModel.removeCardFromSet(set, it) } }
                },
                onToggleCategoryAvailability = { categoryId ->
                    setId?.let { set ->
                        // While any card of the subtree is available all become unavailable,
                        // otherwise all become available; toggling flips only those that differ.
                        val ids = treeCardIds(categoryId)
                        // Worked example: subtree ids [1, 2, 3] with only 2 unavailable gives
                        // true, because 1 and 3 are available; with all three unavailable it gives
                        // false; with no ids it gives false.
                        val makeUnavailable = ids.any { it !in unavailableSet }
                        // Continuing the example: for true only 1 and 3 are toggled, so all become
                        // unavailable; for false all three are toggled back, and an empty subtree
                        // toggles nothing.
                        ids.filter { (it in unavailableSet) != makeUnavailable }
                            .forEach { setsViewModel.toggleCardAvailabilityInSet(set, it) }
                    }
                },
                onDeleteCard = onDeleteCard,
                onDeleteCategory = onDeleteCategory,
            )
        }
        // The overlay edits either card or category values, chosen by the target, while the phrase
        // size control always edits the selected-cards size.
        if (isSizeAdjustMode) {
            // Any target other than CARDS edits the category width and spacings.
            val cardsTarget = sizeAdjustTarget == NavigationViewModel.SizeAdjustTarget.CARDS
            SizeAdjustOverlay(
                cardSize = if (cardsTarget) cardWidthDp else categoryWidthDp,
                horizontalSpacing = if (cardsTarget) cardSpacingH else categorySpacingH,
                verticalSpacing = if (cardsTarget) cardSpacingV else categorySpacingV,
                onItemWidthChange = {
                    if (cardsTarget) settingsViewModel.updateCardWidthDp(it) else settingsViewModel.updateCategoryWidthDp(it)
                },
                onSpacingHChange = {
                    if (cardsTarget) settingsViewModel.updateCardSpacingH(it) else settingsViewModel.updateCategorySpacingH(it)
                },
                onSpacingVChange = {
                    if (cardsTarget) settingsViewModel.updateCardSpacingV(it) else settingsViewModel.updateCategorySpacingV(it)
                },
                onClose = { navigationViewModel.stopSizeAdjust() },
                phraseSize = selectedCardsSizeDp,
                onPhraseSizeChange = { settingsViewModel.updateSelectedCardsSizeDp(it) }
            )
        }
    }
}

/** Ids of the cards whose category is [categoryId] or one of its descendants. */
private fun cardIdsInCategoryTree(categoryId: Int, categories: List<CategoryEntity>, cards: List<Card>): List<Int> {
    // Starts from the root itself, so the cards placed directly in categoryId are included.
    val treeIds = mutableSetOf(categoryId)
    // Repeats full passes until a pass adds nothing, so children are found whatever order the
    // categories list is in. For example, with 3 (parent 2) listed before 2 (parent 1) and root 1,
    // the first pass adds 2, the second adds 3, and the third adds nothing. The number of passes
    // is bounded by the subtree depth plus one.
    do {
        val before = treeIds.size
        // A category is added when its parent is already in the set; a set is used, so repeated
        // adds do not grow it and a parent loop cannot keep the loop running.
        categories.forEach { if (it.parentId in treeIds) treeIds.add(it.id) }
    } while (treeIds.size > before)
    // The ids keep the order of the cards list, and a card whose category is outside the subtree
    // is left out.
    return cards.filter { it.categoryId in treeIds }.map { it.id }
}
